// Stand-in for Baubles' own handler of a player's bauble slots (the stand-in's five slots, see BaubleType).
package baubles.common;

import baubles.api.BaubleType;
import baubles.api.IBauble;
import baubles.api.cap.BaublesCapabilities;
import baubles.api.cap.IBaublesItemHandler;

import java.util.Arrays;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;

public class BaublesContainer implements IBaublesItemHandler {
    /** Every slot fits a trinket, so the trinket's slots are all the slots. */
    static final int SIZE = BaubleType.TRINKET.getValidSlots().length;

    private final ItemStack[] stacks = new ItemStack[SIZE];

    public BaublesContainer() {
        Arrays.fill(stacks, ItemStack.field_190927_a);
    }

    @Override
    public int getSlots() {
        return SIZE;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        check(slot);
        return stacks[slot];
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        check(slot);
        stacks[slot] = stack.func_190926_b() ? ItemStack.field_190927_a : stack;
    }

    @Override
    public boolean isItemValidForSlot(int slot, ItemStack stack, EntityLivingBase player) {
        if (stack.func_190926_b() || slot < 0 || slot >= SIZE) {
            return false;
        }
        IBauble bauble = stack.getCapability(BaublesCapabilities.CAPABILITY_ITEM_BAUBLE, null);
        // Baubles also asks the bauble's canEquip for the player; this stub checks only the type's
        // slots and ignores the player.
        return bauble != null && bauble.getBaubleType(stack).hasSlot(slot);
    }

    /** The stand-in has no slot screen whose syncing would hold callbacks back, so they never are. */
    @Override
    public boolean isEventBlocked() {
        return false;
    }

    @Override
    public BaubleType getSlotType(int slot) {
        check(slot);
        for (BaubleType type : BaubleType.values()) {
            if (type != BaubleType.TRINKET && type.hasSlot(slot)) {
                return type;
            }
        }
        return BaubleType.TRINKET;
    }

    private static void check(int slot) {
        if (slot < 0 || slot >= SIZE) {
            throw new IllegalArgumentException("Bauble slot " + slot + " not in 0.." + (SIZE - 1));
        }
    }
}
