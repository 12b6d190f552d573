// Stand-in for Minecraft 1.12.2's EntityItem: an item stack lying in the world, picked up on the server by a
// player within reach once its pickup delay is over.
package net.minecraft.entity.item;

import java.util.ArrayList;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class EntityItem extends Entity {
    /** How near (in blocks) a player's feet must be to pick the item up. */
    private static final double REACH = 1.5;

    private ItemStack stack;
    private int pickupDelay;

    public EntityItem(World world, double x, double y, double z, ItemStack stack) {
        super(world);
        func_70107_b(x, y, z);
        this.stack = stack;
    }

    /** getItem */
    public ItemStack func_92059_d() {
        return stack;
    }

    /** setItem */
    public void func_92058_a(ItemStack value) {
        stack = value;
    }

    /** setPickupDelay: ticks before a player may pick the item up. */
    public void func_174867_a(int ticks) {
        pickupDelay = ticks;
    }

    /**
     * onUpdate: on the server, once the delay is over, a living player within reach takes what fits into their
     * inventory (ItemPickupEvent tells what was taken); the item is gone when nothing is left.
     */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        if (field_70170_p.field_72995_K) {
            return;
        }
        // Players are found here by distance from the item; the game picks items up from
        // onCollideWithPlayer when bounding boxes touch, and posts EntityItemPickupEvent first.
        for (EntityPlayer player : new ArrayList<EntityPlayer>(field_70170_p.field_73010_i)) {
            if (stack.func_190926_b() || !player.func_70089_S()
                    || player.func_70092_e(field_70165_t, field_70163_u, field_70161_v) > REACH * REACH) {
                continue;
            }
            ItemStack picked = stack.func_77946_l();
            player.field_71071_by.func_70441_a(stack);
            picked.func_190920_e(picked.func_190916_E() - stack.func_190916_E());
            if (!picked.func_190926_b()) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, this, picked));
            }
        }
        if (stack.func_190926_b()) {
            // Items never age away here; the game's vanish after 6000 ticks.
            func_70106_y();
        }
    }

    @Override
    protected String typeName() {
        return "item.item." + stack;
    }
}
