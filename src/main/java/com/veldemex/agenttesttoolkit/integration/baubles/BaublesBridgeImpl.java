/*
 * Implements the bauble-slot bridge on the Baubles item-handler API, looking up the player's
 * handler on every call. A null player or missing handler gives zero slots, an empty stack, false,
 * or a silent return from set. Slot type names come from the provider's per-slot type through
 * ProviderMethods when it reports one, else from the BaubleType table built in the constructor.
 * set wraps the handler slot in a BaubleEquipCalls.Slot view, so the shared apply logic decides
 * and fires the unequip and equip hooks around a single put.
 */
package com.veldemex.agenttesttoolkit.integration.baubles;

import baubles.api.BaubleType;
import baubles.api.BaublesApi;
import baubles.api.IBauble;
import baubles.api.cap.BaublesCapabilities;
import baubles.api.cap.IBaublesItemHandler;

import com.veldemex.agenttesttoolkit.integration.BaublesBridge;
import com.veldemex.agenttesttoolkit.integration.Integrations;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.command.CommandException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * Baubles access through the item-handler API; the bauble's {@code onEquipped}/
 * {@code onUnequipped} hooks are invoked explicitly. Loaded by {@link Integrations} by class name.
 * Provider methods that may be missing are read reflectively through {@link ProviderMethods}.
 */
public final class BaublesBridgeImpl implements BaublesBridge {

    /**
     * Insertion order follows BaubleType.values(), which matters because Integrations.slotTypeName
     * returns the first non-trinket type that claims a slot.
     */
    private final Map<String, int[]> types = new LinkedHashMap<>();
    private final ProviderMethods methods;

    public BaublesBridgeImpl() {
        // Lowercase type name -> its valid slots, used when the provider names no slot type.
        for (BaubleType type : BaubleType.values()) {
            types.put(type.name().toLowerCase(Locale.ROOT), type.getValidSlots());
        }
        // Probed once per instance; a method the provider lacks disables only its facet instead of
        // failing construction.
        methods = ProviderMethods.probe(IBaublesItemHandler.class);
    }

    @Override
    public int slotCount(EntityPlayer player) {
        IBaublesItemHandler handler = handler(player);
        return handler == null ? 0 : handler.getSlots();
    }

    @Override
    public String slotType(EntityPlayer player, int slot) throws CommandException {
        IBaublesItemHandler handler = handler(player);
        // A null here comes from a missing handler, missing provider methods or an unreported
        // type, and each of these falls back to the table; a provider name such as baubles:amulet
        // yields amulet.
        String named = handler == null ? null : methods.slotTypeName(handler, slot);
        return named != null ? named : Integrations.slotTypeName(slot, types);
    }

    @Override
    public ItemStack get(EntityPlayer player, int slot) {
        IBaublesItemHandler handler = handler(player);
        // The range check runs before the handler is read, so a negative or too-large slot returns
        // the empty stack.
        return handler == null || slot < 0 || slot >= handler.getSlots() ? ItemStack.field_190927_a
                : handler.getStackInSlot(slot);
    }

    @Override
    public boolean accepts(EntityPlayer player, int slot, ItemStack stack) {
        IBaublesItemHandler handler = handler(player);
        // An empty stack skips the handler's validity check, so clearing any in-range slot is
        // accepted.
        return handler != null && slot >= 0 && slot < handler.getSlots()
                && (stack.func_190926_b() || handler.isItemValidForSlot(slot, stack, player));
    }

    @Override
    public void set(EntityPlayer player, int slot, ItemStack stack) throws CommandException {
        IBaublesItemHandler handler = handler(player);
        if (handler == null) {
            return;
        }
        // Read once before anything changes; if the flag exists but cannot be invoked, the
        // CommandException leaves the slot untouched.
        boolean blocked = methods.eventsBlocked(handler);
        BaubleEquipCalls.apply(new BaubleEquipCalls.Slot<ItemStack>() {
            @Override
            public ItemStack get() {
                return handler.getStackInSlot(slot);
            }

            @Override
            public void put(ItemStack value) {
                handler.setStackInSlot(slot, value);
            }

            @Override
            public boolean isEmpty(ItemStack value) {
                return value.func_190926_b();
            }

            @Override
            public boolean equal(ItemStack a, ItemStack b) {
                return ItemStack.func_77989_b(a, b);
            }

            @Override
            public void unequipped(ItemStack value) {
                // An item without the bauble capability is swapped out without any callback.
                IBauble removed = value.getCapability(BaublesCapabilities.CAPABILITY_ITEM_BAUBLE, null);
                if (removed != null) {
                    removed.onUnequipped(value, player);
                }
            }

            @Override
            public void equipped(ItemStack value) {
                IBauble equipped = value.getCapability(BaublesCapabilities.CAPABILITY_ITEM_BAUBLE, null);
                if (equipped != null) {
                    equipped.onEquipped(value, player);
                }
            }
        }, stack, blocked);
    }

    private static IBaublesItemHandler handler(EntityPlayer player) {
        // A null player returns before the Baubles API is called.
        return player == null ? null : BaublesApi.getBaublesHandler(player);
    }
}
