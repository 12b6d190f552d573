/*
 * HideSet.canonical puts a comma list of hide members into one fixed order and returns null for
 * duplicates, empty members, wrong case, unknown names or null; has matches whole members only.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HideSetTest {

    @Test
    void canonicalOrdersTheMembersAndRefusesTheRest() {
        assertEquals("chat,toasts", HideSet.canonical("toasts,chat"));
        // The empty set is valid and stays empty.
        assertEquals("", HideSet.canonical(""));
        for (String bad : new String[] {"chat,chat", "chat,", "Chat", "all", null}) {
            assertNull(HideSet.canonical(bad), bad);
        }
    }

    @Test
    void hasFindsWholeMembersOnly() {
        assertTrue(HideSet.has("chat,toasts", "toasts"));
        assertFalse(HideSet.has("chat,toasts", "hud"));
        assertFalse(HideSet.has("", "chat"));
    }
}
