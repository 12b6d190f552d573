/*
 * Tests the two halves of putting a stack into a bauble slot. decide turns four flags into whether
 * to fire the unequip callback for the old stack and the equip callback for the new one. apply
 * runs those callbacks against a Slot, unequipping before the put and equipping after it. Logged
 * is a string-backed Slot that records each call, so the order can be compared.
 */
package com.veldemex.agenttesttoolkit.integration.baubles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** When a set fires the bauble callbacks, and in what order around the put. */
class BaubleEquipCallsTest {

    /** A slot of strings ("" is empty) that logs every call. */
    private static final class Logged implements BaubleEquipCalls.Slot<String> {
        /**
         * held is the current stack, which the tests read directly; calls collects put, off and on
         * entries in the order they were made.
         */
        String held;
        final List<String> calls = new ArrayList<>();

        Logged(String held) {
            this.held = held;
        }

        @Override
        public String get() {
            return held;
        }

        @Override
        public void put(String stack) {
            calls.add("put " + stack);
            held = stack;
        }

        @Override
        public boolean isEmpty(String stack) {
            return stack.isEmpty();
        }

        @Override
        public boolean equal(String a, String b) {
            return a.equals(b);
        }

        @Override
        public void unequipped(String stack) {
            // A cursed stack throws before anything is logged, so a failing unequip leaves calls
            // unchanged.
            if ("cursed".equals(stack)) {
                throw new IllegalStateException("cursed");
            }
            calls.add("off " + stack);
        }

        @Override
        public void equipped(String stack) {
            calls.add("on " + stack);
        }
    }

    @Test
    void decideFiresOnlyForRealUnblockedChanges() {
        // From these cases, the first flag marks the old stack empty, the second marks the new one
        // empty, the third says the two are equal and the fourth says events are blocked; either
        // of the last two suppresses both callbacks.
        BaubleEquipCalls both = BaubleEquipCalls.decide(false, false, false, false);
        assertTrue(both.unequipOld() && both.equipNew());
        BaubleEquipCalls clear = BaubleEquipCalls.decide(false, true, false, false);
        assertTrue(clear.unequipOld() && !clear.equipNew());
        BaubleEquipCalls fill = BaubleEquipCalls.decide(true, false, false, false);
        assertTrue(!fill.unequipOld() && fill.equipNew());
        BaubleEquipCalls same = BaubleEquipCalls.decide(false, false, true, false);
        assertFalse(same.unequipOld() || same.equipNew());
        BaubleEquipCalls blocked = BaubleEquipCalls.decide(false, false, false, true);
        assertFalse(blocked.unequipOld() || blocked.equipNew());
    }

    @Test
    void applyUnequipsBeforeAndEquipsAfterThePut() {
        Logged slot = new Logged("amulet");
        BaubleEquipCalls.apply(slot, "ring", false);
        assertEquals(Arrays.asList("off amulet", "put ring", "on ring"), slot.calls);

        // With events blocked the new stack is still put and only the callbacks are skipped.
        Logged blocked = new Logged("amulet");
        BaubleEquipCalls.apply(blocked, "ring", true);
        assertEquals(Arrays.asList("put ring"), blocked.calls);
    }

    @Test
    void failingUnequipKeepsTheOldStack() {
        // The unequip throws before the put, so the cursed stack stays in place, nothing is
        // logged, and the caller gets the exception rather than a half-finished swap.
        Logged slot = new Logged("cursed");
        assertThrows(IllegalStateException.class, () -> BaubleEquipCalls.apply(slot, "ring", false));
        assertEquals("cursed", slot.held);
        assertTrue(slot.calls.isEmpty());
    }
}
