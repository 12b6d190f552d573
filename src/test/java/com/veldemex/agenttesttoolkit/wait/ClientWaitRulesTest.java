/*
 * Checks the pure decision rules behind client-step waits, with no game started.
 * ClientWaitDecision turns the wait's mode and the client's result, failure reason, release state
 * and target report into PENDING, SATISFIED or FAILED with a message key. ServerSeenDecision
 * compares the client's rotation and hotbar slot with the server's, and parses and prints angles.
 * Every call takes plain strings or numbers, so each assertion is one traced case.
 */
package com.veldemex.agenttesttoolkit.wait;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** When a waited client step counts as answered, and when the server has seen what the client did. */
class ClientWaitRulesTest {

    private static String decide(String mode, String result, String reason, String released, String expected,
            String reported, String alive) {
        // The fifth argument is always "4" here, so the cases differ only in the other seven
        // strings.
        ClientWaitDecision.Decision decision = ClientWaitDecision.decide(mode, result, reason, released, "4",
                expected, reported, alive);
        // Flattens the decision to its status plus its key when there is one, e.g. "FAILED
        // devtool.client.noTooltip".
        return decision.getStatus() + (decision.getKey() == null ? "" : " " + decision.getKey());
    }

    @Test
    void clientAnswersSatisfyFailOrKeepTheWaitPending() {
        // No client result yet keeps even a done wait pending.
        assertEquals("PENDING", decide("done", null, null, null, null, null, null));
        assertEquals("SATISFIED", decide("started", "started", null, null, null, null, null));
        // An expected target "u1" with no reported target keeps a met "started" mode pending.
        assertEquals("PENDING", decide("started", "started", null, null, "u1", null, null));
        // Mode done is not met by a mere "started" result.
        assertEquals("PENDING", decide("done", "started", null, null, null, null, null));
        // A failed result's reason becomes the key with the devtool.client. prefix.
        assertEquals("FAILED devtool.client.noTooltip", decide("done", "failed", "noTooltip", null, null, null, null));
        // The result "left" fails as actionFailed.
        assertEquals("FAILED devtool.client.actionFailed", decide("done", "left", null, null, null, null, null));
        // Expected "U1" against reported "u2" fails as wrongTarget. The later "u1" case passes, so
        // target comparison ignores case.
        assertEquals("FAILED devtool.client.wrongTarget", decide("done", "done", null, null, "U1", "u2", "true"));
        // A matching target reported with alive "false" fails; alive null, as in the next case,
        // does not.
        assertEquals("FAILED devtool.client.targetDead", decide("done", "done", null, null, "U1", "u1", "false"));
        assertEquals("SATISFIED", decide("done", "done", null, null, "U1", "u1", null));
        // A release state other than done, here screenOpen, fails as releasedEarly; released
        // "done" satisfies.
        assertEquals("FAILED devtool.client.releasedEarly", decide("done", "done", null, "screenOpen", null, null, null));
        assertEquals("SATISFIED", decide("done", "done", null, "done", null, null, null));
    }

    @Test
    void serverSeesRotationWithinHalfADegreeAcrossTheWrapAndTheExactSlot() {
        // yawDifference wraps around the circle: 350 to 10 gives -20, and 180 to 0 gives -180, not
        // +180.
        assertEquals(-20.0, ServerSeenDecision.yawDifference(350, 10), 1e-9);
        assertEquals(-180.0, ServerSeenDecision.yawDifference(180, 0), 1e-9);
        // 359.8 and -0.2 are the same yaw across the wrap. Pitches 10 and 10.5 differ by exactly
        // half a degree, which still counts; 10.51 does not.
        assertTrue(ServerSeenDecision.rotationSeen(359.8, 10, -0.2, 10.5));
        assertFalse(ServerSeenDecision.rotationSeen(90, 10, 90, 10.51));
        assertTrue(ServerSeenDecision.slotSeen(3, 3));
        // Slot 3 against a server slot of -1 is not seen.
        assertFalse(ServerSeenDecision.slotSeen(3, -1));
        // angle answers null for NaN and for non-numbers, and reads "-1.50" as -1.5.
        assertNull(ServerSeenDecision.angle("NaN"));
        assertNull(ServerSeenDecision.angle("east"));
        assertEquals(-1.5, ServerSeenDecision.angle("-1.50"), 1e-9);
        // rotationDetail prints a null angle as none and every number with two decimals.
        assertEquals("clientYaw=none clientPitch=1.00 serverYaw=2.00 serverPitch=3.50",
                ServerSeenDecision.rotationDetail(null, 1.0, 2, 3.5));
    }
}
