// Stand-in for Minecraft 1.12.2's ContainerPlayer: the player's own inventory screen: crafting result (slot 0)
// and grid (1-4), armour (5-8), the main inventory (9-35), the hotbar (36-44) and the off hand (45). The
// stand-in has no recipes, so the crafting result stays empty.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public class ContainerPlayer extends Container {
    private final InventoryBasic crafting = new InventoryBasic("container.crafting", false, 5);
    /**
     * In this stub this is an inventory of its own, so these slots are not the player's worn
     * armour and off hand, as they are in the game.
     */
    private final InventoryBasic equipment = new InventoryBasic("container.equipment", false, 5);

    public ContainerPlayer(InventoryPlayer inventory, boolean localWorld, EntityPlayer player) {
        func_75146_a(new Slot(crafting, 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            func_75146_a(new Slot(crafting, 1 + i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        }
        for (int i = 0; i < 4; i++) {
            func_75146_a(new Slot(equipment, i, 8, 8 + i * 18));
        }
        for (int i = 9; i < 36; i++) {
            func_75146_a(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < 9; i++) {
            func_75146_a(new Slot(inventory, i, 8 + i * 18, 142));
        }
        func_75146_a(new Slot(equipment, 4, 77, 62));
    }

    /** transferStackInSlot: the main inventory and the hotbar move into each other; the rest into either. */
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = field_75151_b.get(index);
        ItemStack stack = slot.func_75211_c();
        if (stack.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        ItemStack before = stack.func_77946_l();
        boolean moved = index >= 9 && index < 36 ? func_75135_a(stack, 36, 45, false)
                : index >= 36 && index < 45 ? func_75135_a(stack, 9, 36, false)
                : func_75135_a(stack, 9, 45, false);
        slot.func_75215_d(stack.func_190916_E() <= 0 ? ItemStack.field_190927_a : stack);
        return moved ? before : ItemStack.field_190927_a;
    }
}
