// Stand-in for Minecraft 1.12.2's Slot: one slot of a container, showing one index of an inventory at a place
// on the container's screen.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public class Slot {
    private final int slotIndex;
    /** inventory */
    public final IInventory field_75224_c;
    /** slotNumber: the slot's place in its container, as clicks address it */
    public int field_75222_d;
    /** xPos */
    public int field_75223_e;
    /** yPos */
    public int field_75221_f;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.field_75224_c = inventory;
        this.slotIndex = index;
        this.field_75223_e = x;
        this.field_75221_f = y;
    }

    /** getStack */
    public ItemStack func_75211_c() {
        return field_75224_c.func_70301_a(slotIndex);
    }

    /** putStack */
    public void func_75215_d(ItemStack stack) {
        // No slot-changed notice follows in this stub, unlike the game's putStack.
        field_75224_c.func_70299_a(slotIndex, stack);
    }

    /** isEnabled */
    public boolean func_111238_b() {
        return true;
    }

    /** The index in the slot's inventory. */
    public int getSlotIndex() {
        return slotIndex;
    }
}
