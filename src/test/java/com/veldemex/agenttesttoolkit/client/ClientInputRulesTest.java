/*
 * Tests two rule helpers the client steps rest on, with no game running. PlayerActionGate names
 * the first reason an action is refused or returns null. KeyLookup finds, lists and counts key
 * bindings by name, and tells whether a press was counted on the intended binding, on another one,
 * or on none.
 */
package com.veldemex.agenttesttoolkit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the client's player actions and key steps rest on. */
class ClientInputRulesTest {

    @Test
    void playerActionGateRefusesInItsOrder() {
        // Each row changes one argument from the row before, so the expected refusals show the
        // order in which the gate checks its conditions; only the last row, with the final flag
        // false, passes.
        assertEquals("noWorld", PlayerActionGate.refusal(false, true, true, 0, true, true));
        assertEquals("screenOpen", PlayerActionGate.refusal(true, true, true, 0, true, true));
        assertEquals("unbound", PlayerActionGate.refusal(true, false, true, 0, true, true));
        assertEquals("emptySlot", PlayerActionGate.refusal(true, false, false, 0, true, true));
        assertEquals("modifierUnavailable", PlayerActionGate.refusal(true, false, true, -99, false, true));
        assertNull(PlayerActionGate.refusal(true, false, true, -99, false, false));
    }

    /**
     * Every entry sits in the same gameplay category with the same remaining fields; only the name
     * and key code vary.
     */
    private static KeyLookup.Entry entry(String name, int code) {
        return new KeyLookup.Entry(name, "key.categories.gameplay", code, "K", "NONE", "IN_GAME");
    }

    @Test
    void keyLookupFindsListsAndTellsWhereAPressWasCounted() {
        List<KeyLookup.Entry> entries = Arrays.asList(entry("key.use", -99), entry("key.mod.twin", 30),
                entry("key.mod.twin", 31), entry("key.mod.free", 0));
        // find matches names exactly and case-sensitively: the twin name gives ambiguousKey, code
        // 0 gives unbound, and "key.Use" gives unknownKey.
        assertEquals(0, KeyLookup.find(entries, "key.use").index);
        assertEquals("ambiguousKey", KeyLookup.find(entries, "key.mod.twin").refusal);
        assertEquals("unbound", KeyLookup.find(entries, "key.mod.free").refusal);
        assertEquals("unknownKey", KeyLookup.find(entries, "key.Use").refusal);
        // Listing by prefix keeps both twins and flags them as duplicates.
        List<KeyLookup.Listed> listed = KeyLookup.list(entries, "key.mod.");
        assertEquals(3, listed.size());
        assertTrue(listed.get(0).duplicate);
        List<KeyLookup.Entry> many = new ArrayList<KeyLookup.Entry>();
        for (int i = 0; i < 350; i++) {
            many.add(entry("key.n" + i, 2));
        }
        // list stops at 300 entries while matching still counts all 350, so a caller can tell that
        // the list was cut.
        assertEquals(300, KeyLookup.list(many, null).size());
        assertEquals(350, KeyLookup.matching(many, "key.n"));
        List<String> names = Arrays.asList("key.a", "key.b", "key.c");
        // Each case pairs counts from before and after a press with the index that was meant to
        // count it; the expected answers are null, the name of another binding whose count rose,
        // or "none" when no count moved.
        assertNull(KeyLookup.countedElsewhere(names, new int[] {2, 0, 0}, new int[] {3, 0, 0}, 0));
        assertEquals("key.c", KeyLookup.countedElsewhere(names, new int[] {0, -1, 4}, new int[] {0, 9, 5}, 0));
        assertEquals("none", KeyLookup.countedElsewhere(names, new int[] {0, 0, 0}, new int[] {0, 0, 0}, 0));
        assertNull(KeyLookup.countedElsewhere(names, new int[] {-1, 0, 0}, new int[] {-1, 1, 0}, 0));
        // countedOnActive gives "none" when its second flag is false and null when the press
        // landed on the active binding.
        assertEquals("none", KeyLookup.countedOnActive(true, false, null));
        assertNull(KeyLookup.countedOnActive(true, true, "key.a"));
    }
}
