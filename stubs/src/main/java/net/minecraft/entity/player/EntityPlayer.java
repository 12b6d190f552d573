// Stand-in for Minecraft 1.12.2's EntityPlayer: only the members this mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    /** inventory */
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);

    private final GameProfile gameProfile;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.gameProfile = profile;
        this.entityUniqueID = profile.getId();
    }

    /** getGameProfile */
    public GameProfile func_146103_bH() {
        return gameProfile;
    }

    @Override
    public String func_70005_c_() {
        return gameProfile.getName();
    }

    @Override
    protected String typeName() {
        return gameProfile.getName();
    }

    @Override
    public float func_70047_e() {
        return 1.62F;
    }

    /** getHeldItemMainhand */
    public ItemStack func_184614_ca() {
        return field_71071_by.func_70448_g();
    }

    /** sendStatusMessage: to the chat, or above the hotbar. */
    public void func_146105_b(ITextComponent message, boolean actionBar) {
        func_145747_a(message);
    }

    /** A player stays in the world after dying, until it respawns. */
    @Override
    protected void onDied() {
    }
}
