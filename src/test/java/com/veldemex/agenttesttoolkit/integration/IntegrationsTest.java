/*
 * Checks how Integrations.slotTypeName names a slot index from a map of types to slot arrays. A
 * specific type wins over trinket whatever the map order, trinket is used only when no other type
 * lists the slot, and a slot that no type lists gives unknown.
 */
package com.veldemex.agenttesttoolkit.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The slot-type choice from a type-to-slots map. */
class IntegrationsTest {

    @Test
    void trinketLosesToAnyOtherTypeInEitherOrder() {
        // LinkedHashMap keeps insertion order, so the two maps try trinket first and then last,
        // which shows that map order does not decide the winner.
        Map<String, int[]> trinketFirst = new LinkedHashMap<>();
        trinketFirst.put("trinket", new int[] {0, 1, 2});
        trinketFirst.put("amulet", new int[] {0});
        trinketFirst.put("ring", new int[] {1});
        assertEquals("amulet", Integrations.slotTypeName(0, trinketFirst));
        assertEquals("ring", Integrations.slotTypeName(1, trinketFirst));
        assertEquals("trinket", Integrations.slotTypeName(2, trinketFirst));
        assertEquals("unknown", Integrations.slotTypeName(3, trinketFirst));

        Map<String, int[]> trinketLast = new LinkedHashMap<>();
        trinketLast.put("belt", new int[] {0});
        trinketLast.put("trinket", new int[] {0});
        assertEquals("belt", Integrations.slotTypeName(0, trinketLast));
    }
}
