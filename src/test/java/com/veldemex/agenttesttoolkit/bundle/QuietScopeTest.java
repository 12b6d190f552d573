/*
 * Tests QuietScope.decide's precedence: an own setting wins, then the parent's setting, and with
 * neither only a parent of kind "inbox" is quiet.
 */
package com.veldemex.agenttesttoolkit.bundle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuietScopeTest {

    @Test
    void ownWinsThenParentThenOnlyAnInboxParentIsQuiet() {
        assertFalse(QuietScope.decide(false, true, "inbox"));
        assertFalse(QuietScope.decide(null, false, "inbox"));
        assertTrue(QuietScope.decide(null, null, "inbox"));
        assertFalse(QuietScope.decide(null, null, "chat"));
    }
}
