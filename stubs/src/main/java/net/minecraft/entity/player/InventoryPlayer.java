// Stand-in for Minecraft 1.12.2's InventoryPlayer: 36 main slots, the first 9 the hotbar.
package net.minecraft.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

public class InventoryPlayer {
    /** mainInventory */
    public final List<ItemStack> field_70462_a = new ArrayList<ItemStack>();
    /** currentItem */
    public int field_70461_c;
    /** player */
    public final EntityPlayer field_70458_d;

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

    /** getSizeInventory */
    public int func_70302_i_() {
        return field_70462_a.size();
    }

    /** getStackInSlot */
    public ItemStack func_70301_a(int index) {
        return index >= 0 && index < field_70462_a.size() ? field_70462_a.get(index) : ItemStack.field_190927_a;
    }

    /** setInventorySlotContents */
    public void func_70299_a(int index, ItemStack stack) {
        field_70462_a.set(index, stack);
    }
}
