// Stand-in for the Baubles API's IBaublesItemHandler: a player's bauble slots.
package baubles.api.cap;

import baubles.api.BaubleType;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;

public interface IBaublesItemHandler {

    /** Number of slots. */
    int getSlots();

    /** The stack in a slot (empty when the slot is empty). */
    ItemStack getStackInSlot(int slot);

    /** Puts a stack in a slot; an empty stack empties it. */
    void setStackInSlot(int slot, ItemStack stack);

    /** Whether the stack is a bauble whose type fits the slot. */
    boolean isItemValidForSlot(int slot, ItemStack stack, EntityLivingBase player);

    /** Whether equip callbacks are held back right now. */
    boolean isEventBlocked();

    /** The slot's own type: the first type other than trinket that fits it, else trinket. */
    BaubleType getSlotType(int slot);
}
