// Stand-in for Minecraft 1.12.2's InventoryBasic: a plain inventory of a fixed number of slots.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

public class InventoryBasic implements IInventory {
    private final List<ItemStack> stacks = new ArrayList<ItemStack>();

    public InventoryBasic(String title, boolean customName, int size) {
        for (int i = 0; i < size; i++) {
            stacks.add(ItemStack.field_190927_a);
        }
    }

    @Override
    public int func_70302_i_() {
        return stacks.size();
    }

    @Override
    public ItemStack func_70301_a(int index) {
        return index >= 0 && index < stacks.size() ? stacks.get(index) : ItemStack.field_190927_a;
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        // The stack is stored as it is, while the game also cuts its count to the inventory's
        // limit.
        stacks.set(index, stack);
    }
}
