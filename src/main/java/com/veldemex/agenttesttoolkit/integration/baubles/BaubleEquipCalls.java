package com.veldemex.agenttesttoolkit.integration.baubles;

/**
 * The bauble-callback bookkeeping behind a bridge's {@code set}: when to fire
 * {@code onUnequipped}/{@code onEquipped}. Declared once against {@link Slot} so it does not
 * mention the Baubles API.
 */
final class BaubleEquipCalls {

    /**
     * Immutable, so one instance serves every no-callback decision.
     */
    private static final BaubleEquipCalls NONE = new BaubleEquipCalls(false, false);

    private final boolean unequipOld;
    private final boolean equipNew;

    private BaubleEquipCalls(boolean unequipOld, boolean equipNew) {
        this.unequipOld = unequipOld;
        this.equipNew = equipNew;
    }

    /**
     * Decide which bauble callbacks a set should fire.
     * A real change fires {@code onUnequipped(old)} when the slot held an item and
     * {@code onEquipped(new)} when it will hold one; re-placing an equal stack fires neither,
     * and while events are blocked nothing fires.
     *
     * @param oldEmpty whether the slot held an empty stack before
     * @param newEmpty whether the set stores an empty stack (a clear)
     * @param equal whether old and new stacks compare equal
     * @param eventsBlocked whether the provider currently suppresses callback events
     * @return the callbacks to fire
     */
    static BaubleEquipCalls decide(boolean oldEmpty, boolean newEmpty,
            boolean equal, boolean eventsBlocked) {
        // Blocking wins over a real change, and an equal pair fires nothing even when both stacks
        // are empty.
        if (eventsBlocked || equal) {
            return NONE;
        }
        // Example: amulet to empty fires unequip only; empty to ring fires equip only; amulet to a
        // different ring fires both.
        return new BaubleEquipCalls(!oldEmpty, !newEmpty);
    }

    /**
     * A view of one slot: read, compare, put, and the two callbacks.
     *
     * @param <S> the stack type
     */
    interface Slot<S> {

        /** @return the stack currently in the slot */
        S get();

        /** Store a stack (no callbacks — {@link #apply} fires them). */
        void put(S stack);

        boolean isEmpty(S stack);

        boolean equal(S a, S b);

        /** Fire the bauble's unequip callback for a stack being replaced. */
        void unequipped(S stack);

        /** Fire the bauble's equip callback for a stack just placed. */
        void equipped(S stack);
    }

    /**
     * Apply the change to a slot: fire the decided callbacks around one put. An exception from
     * the unequip callback propagates before the put.
     *
     * @param slot the slot view
     * @param stack stack to place (empty clears)
     * @param eventsBlocked whether the provider suppresses callback events
     * @param <S> the stack type
     */
    static <S> void apply(Slot<S> slot, S stack, boolean eventsBlocked) {
        // Read before the put, since afterwards the slot holds the new stack.
        S previous = slot.get();
        BaubleEquipCalls calls = decide(slot.isEmpty(previous), slot.isEmpty(stack),
                slot.equal(previous, stack), eventsBlocked);
        // Unequip runs before the put, so if it throws the slot keeps its old stack.
        if (calls.unequipOld) {
            slot.unequipped(previous);
        }
        slot.put(stack);
        // Equip runs after the put, so the callback sees the new stack already in place.
        if (calls.equipNew) {
            slot.equipped(stack);
        }
    }

    boolean unequipOld() {
        return unequipOld;
    }

    boolean equipNew() {
        return equipNew;
    }
}
