// Stand-in for Minecraft 1.12.2's InventoryPlayer: 36 main slots, the first 9 the hotbar.
package net.minecraft.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

public class InventoryPlayer implements IInventory {
    /** mainInventory */
    public final List<ItemStack> field_70462_a = new ArrayList<ItemStack>();
    /** currentItem */
    public int field_70461_c;
    /** player */
    public final EntityPlayer field_70458_d;
    /** itemStack: the stack on the pointer while a container screen is open */
    private ItemStack field_70457_g = ItemStack.field_190927_a;

    public InventoryPlayer(EntityPlayer player) {
        this.field_70458_d = player;
        for (int i = 0; i < 36; i++) {
            field_70462_a.add(ItemStack.field_190927_a);
        }
    }

    /** getCurrentItem */
    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a.get(field_70461_c) : ItemStack.field_190927_a;
    }

    /** getItemStack: the stack on the pointer */
    public ItemStack func_70445_o() {
        return field_70457_g;
    }

    /** setItemStack */
    public void func_70437_b(ItemStack stack) {
        field_70457_g = stack;
    }

    /**
     * addItemStackToInventory: the stack goes onto stacks of the same item, then into empty slots, hotbar first;
     * what does not fit stays in the stack. True when all of it went in.
     */
    public boolean func_70441_a(ItemStack stack) {
        for (int pass = 0; pass < 2 && stack.func_190916_E() > 0; pass++) {
            for (int i = 0; i < field_70462_a.size() && stack.func_190916_E() > 0; i++) {
                ItemStack there = field_70462_a.get(i);
                // Stacks merge on item and damage alone, in slot order; the game also needs equal
                // NBT and tries the held slot and offhand first.
                if (pass == 0 && !there.func_190926_b() && there.func_77973_b() == stack.func_77973_b()
                        && there.func_77960_j() == stack.func_77960_j()) {
                    int put = Math.min(stack.func_190916_E(), there.func_77973_b().func_77639_j() - there.func_190916_E());
                    there.func_190920_e(there.func_190916_E() + Math.max(0, put));
                    stack.func_190920_e(stack.func_190916_E() - Math.max(0, put));
                } else if (pass == 1 && there.func_190926_b()) {
                    int put = Math.min(stack.func_190916_E(), stack.func_77973_b().func_77639_j());
                    ItemStack placed = stack.func_77946_l();
                    placed.func_190920_e(put);
                    field_70462_a.set(i, placed);
                    stack.func_190920_e(stack.func_190916_E() - put);
                }
            }
        }
        return stack.func_190916_E() <= 0;
    }

    /** getSizeInventory */
    public int func_70302_i_() {
        // Counts only the 36 main slots; the game's total of 41 includes armor and offhand.
        return field_70462_a.size();
    }

    /** getStackInSlot */
    public ItemStack func_70301_a(int index) {
        return index >= 0 && index < field_70462_a.size() ? field_70462_a.get(index) : ItemStack.field_190927_a;
    }

    /** setInventorySlotContents */
    @Override
    public void func_70299_a(int index, ItemStack stack) {
        // Indices past 35 throw here; the game maps 36 to 39 onto armor and 40 onto the offhand.
        field_70462_a.set(index, stack);
    }
}
