package com.veldemex.agenttesttoolkit.integration;

import net.minecraft.command.CommandException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * Access to a player's bauble inventory. The toolkit calls only this interface (and
 * {@link Integrations}), never the concrete Baubles types; the implementation is loaded by class
 * name.
 */
public interface BaublesBridge {

    /**
     * Translation key of the error raised when the Baubles API cannot be read.
     */
    String KEY_UNSUPPORTED = "devtool.baubles.unsupported";

    /**
     * Total number of bauble slots the player's handler exposes.
     *
     * @param player server player
     * @return slot count, {@code 0} if the player has no bauble handler
     */
    int slotCount(EntityPlayer player);

    /**
     * The bauble type name for a slot (e.g. {@code amulet}), or {@code "unknown"} when no type
     * claims the slot.
     *
     * @param player server player
     * @param slot 0-based slot index
     * @return type name
     * @throws CommandException the Baubles API exists but cannot be read
     */
    String slotType(EntityPlayer player, int slot) throws CommandException;

    /**
     * Exact stack held in a slot.
     *
     * @param player server player
     * @param slot 0-based slot index
     * @return live stack, or an empty stack for a missing handler or an out-of-range slot
     */
    ItemStack get(EntityPlayer player, int slot);

    /**
     * Whether the handler would accept {@code stack} in {@code slot}. An empty stack is always
     * accepted for an in-range slot (it clears the slot).
     *
     * @param player server player
     * @param slot 0-based slot index
     * @param stack candidate stack
     * @return {@code true} if the slot accepts the stack
     */
    boolean accepts(EntityPlayer player, int slot, ItemStack stack);

    /**
     * Place a stack in a slot, firing the bauble unequip/equip callbacks when the slot's content
     * really changes.
     *
     * @param player server player
     * @param slot 0-based slot index
     * @param stack stack to place (an empty stack clears the slot)
     * @throws CommandException the provider cannot be driven (see {@link #slotType})
     */
    void set(EntityPlayer player, int slot, ItemStack stack) throws CommandException;
}
