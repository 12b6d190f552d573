package com.veldemex.agenttesttoolkit.bundle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuietScopeTest {

    @Test
    void ownWinsThenParentThenOnlyAnInboxParentIsQuiet() {
        assertFalse(QuietScope.decide(false, true, "inbox"));
        assertTrue(QuietScope.decide(true, false, "chat"));
        assertFalse(QuietScope.decide(null, false, "inbox"));
        assertTrue(QuietScope.decide(null, true, "chat"));
        assertTrue(QuietScope.decide(null, null, "inbox"));
        assertFalse(QuietScope.decide(null, null, "chat"));
        assertFalse(QuietScope.decide(null, null, null));
    }
}
