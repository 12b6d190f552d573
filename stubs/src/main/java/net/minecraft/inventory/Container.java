// Stand-in for Minecraft 1.12.2's Container: the slots a container screen shows, and what a click on one of them
// does to the stacks (the same click runs on the client and on the server).
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {
    /** inventorySlots */
    public List<Slot> field_75151_b = new ArrayList<Slot>();

    /** addSlotToContainer: the slot takes the next slot number. */
    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        return slot;
    }

    /**
     * slotClick: a click on a slot (-999 is outside the container). PICKUP takes or puts the stack on the pointer
     * (button 0 all, button 1 half or one), QUICK_MOVE moves the stack across, SWAP exchanges the slot with the
     * hotbar slot the button names, THROW drops the slot's stack (button 1: all of it).
     */
    public ItemStack func_184996_a(int slotId, int button, ClickType type, EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        ItemStack cursor = inventory.func_70445_o();
        if (slotId == -999) {
            if (type == ClickType.PICKUP && !cursor.func_190926_b()) {
                ItemStack thrown = button == 0 ? cursor : split(cursor, 1);
                player.func_71019_a(thrown, true);
                inventory.func_70437_b(button == 0 ? ItemStack.field_190927_a : cursor);
            }
            return ItemStack.field_190927_a;
        }
        if (slotId < 0 || slotId >= field_75151_b.size()) {
            return ItemStack.field_190927_a;
        }
        Slot slot = field_75151_b.get(slotId);
        ItemStack stack = slot.func_75211_c();
        if (type == ClickType.QUICK_MOVE) {
            // This stub calls it once, while the game keeps calling it as long as it returns a
            // stack of the slot's item.
            return func_82846_b(player, slotId);
        }
        if (type == ClickType.SWAP && button >= 0 && button < 9) {
            ItemStack hotbar = inventory.func_70301_a(button);
            inventory.func_70299_a(button, stack);
            slot.func_75215_d(hotbar);
            return stack;
        }
        if (type == ClickType.THROW && cursor.func_190926_b() && !stack.func_190926_b()) {
            ItemStack thrown = button == 1 ? stack : split(stack, 1);
            player.func_71019_a(thrown, true);
            slot.func_75215_d(button == 1 || stack.func_190916_E() <= 0 ? ItemStack.field_190927_a : stack);
            return stack;
        }
        if (type != ClickType.PICKUP) {
            return ItemStack.field_190927_a;
        }
        if (stack.func_190926_b() && !cursor.func_190926_b()) {
            int put = button == 0 ? cursor.func_190916_E() : 1;
            // In this stub the slot takes any item, while the game first asks the slot whether it
            // accepts the item.
            slot.func_75215_d(split(cursor, put));
            inventory.func_70437_b(cursor.func_190916_E() <= 0 ? ItemStack.field_190927_a : cursor);
        } else if (!stack.func_190926_b() && cursor.func_190926_b()) {
            int take = button == 0 ? stack.func_190916_E() : (stack.func_190916_E() + 1) / 2;
            inventory.func_70437_b(split(stack, take));
            slot.func_75215_d(stack.func_190916_E() <= 0 ? ItemStack.field_190927_a : stack);
        } else if (!stack.func_190926_b()) {
            if (sameItem(stack, cursor)) {
                int room = stack.func_77973_b().func_77639_j() - stack.func_190916_E();
                int put = Math.min(room, button == 0 ? cursor.func_190916_E() : 1);
                stack.func_190920_e(stack.func_190916_E() + put);
                cursor.func_190920_e(cursor.func_190916_E() - put);
                inventory.func_70437_b(cursor.func_190916_E() <= 0 ? ItemStack.field_190927_a : cursor);
            } else {
                slot.func_75215_d(cursor);
                inventory.func_70437_b(stack);
            }
        }
        return stack;
    }

    /** transferStackInSlot: a shift-click; the plain container moves nothing. */
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        return ItemStack.field_190927_a;
    }

    /**
     * mergeItemStack: moves the stack into the slots from start to end (exclusive), first onto stacks of the same
     * item, then into empty slots; true when any of it moved.
     */
    protected boolean func_75135_a(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && stack.func_190916_E() > 0; pass++) {
            for (int n = 0; n < end - start && stack.func_190916_E() > 0; n++) {
                Slot slot = field_75151_b.get(reverse ? end - 1 - n : start + n);
                ItemStack there = slot.func_75211_c();
                if (pass == 0 && !there.func_190926_b() && sameItem(there, stack)) {
                    int put = Math.min(stack.func_190916_E(),
                            there.func_77973_b().func_77639_j() - there.func_190916_E());
                    if (put > 0) {
                        there.func_190920_e(there.func_190916_E() + put);
                        stack.func_190920_e(stack.func_190916_E() - put);
                        moved = true;
                    }
                } else if (pass == 1 && there.func_190926_b()) {
                    // In this stub any empty slot takes the whole stack, while the game first asks
                    // the slot whether it accepts the item and caps the amount at the slot's
                    // limit.
                    slot.func_75215_d(split(stack, stack.func_190916_E()));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** The first count items of the stack as a new stack; the stack keeps the rest. */
    protected static ItemStack split(ItemStack stack, int count) {
        ItemStack taken = stack.func_77946_l();
        taken.func_190920_e(count);
        stack.func_190920_e(stack.func_190916_E() - count);
        return taken;
    }

    private static boolean sameItem(ItemStack a, ItemStack b) {
        // Tags are not compared here, unlike the game, where stacks whose tags differ neither
        // stack nor merge.
        return a.func_77973_b() == b.func_77973_b() && a.func_77960_j() == b.func_77960_j();
    }
}
