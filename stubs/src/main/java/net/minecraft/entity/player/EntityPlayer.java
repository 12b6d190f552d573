// Stand-in for Minecraft 1.12.2's EntityPlayer: only the members this mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    /** inventory */
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    /** inventoryContainer: the slots of the player's own inventory screen */
    public final ContainerPlayer field_71069_bz;

    private final GameProfile gameProfile;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.gameProfile = profile;
        this.entityUniqueID = profile.getId();
        this.field_71069_bz = new ContainerPlayer(field_71071_by, !world.field_72995_K, this);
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
        // Fixed here; the game lowers it while sneaking or sleeping.
        return 1.62F;
    }

    /** getHeldItemMainhand */
    public ItemStack func_184614_ca() {
        return field_71071_by.func_70448_g();
    }

    /**
     * dropItem(dropAll): drops one of the held stack, or all of it; the item lands in the world on the server
     * side.
     */
    public EntityItem func_71040_bB(boolean dropAll) {
        ItemStack held = func_184614_ca();
        if (held.func_190926_b()) {
            return null;
        }
        ItemStack dropped = held.func_77946_l();
        dropped.func_190920_e(dropAll ? held.func_190916_E() : 1);
        held.func_190920_e(held.func_190916_E() - dropped.func_190916_E());
        if (held.func_190916_E() <= 0) {
            field_71071_by.func_70299_a(field_71071_by.field_70461_c, ItemStack.field_190927_a);
        }
        return func_71019_a(dropped, false);
    }

    /**
     * dropItem(stack, traceItem): the stack lands in the world in front of the player (server side only), not to be
     * picked up for 40 ticks.
     */
    public EntityItem func_71019_a(ItemStack stack, boolean traceItem) {
        if (stack.func_190926_b() || field_70170_p == null || field_70170_p.field_72995_K) {
            return null;
        }
        // The item is spawned at rest, with no motion; the game's dropItem throws it forward in
        // the direction the player faces.
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u + func_70047_e() - 0.3,
                field_70161_v, stack);
        item.func_174867_a(40);
        field_70170_p.func_72838_d(item);
        return item;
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
