/*
 * Drives the InboxGate state machine with explicit millisecond times. Each test starts with the
 * inbox open for one operator, sets a PendingRejoin in ToolkitState, and then feeds logout, login
 * and settle calls. A record listener collects the reason of every INBOX closed record. InboxGate
 * and ToolkitState are static, so reset removes the listener and clears both after each test.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.PendingRejoin;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InboxGateTest {

    private static final RecordContext.Snapshot NONE = RecordContext.Snapshot.NONE;
    /**
     * The reconnect window, in the same millisecond units as T.
     */
    private static final long WINDOW = 30_000L;
    private static final long T = 1_000_000L;

    private final UUID dev = UUID.randomUUID();
    private final List<String> closings = new ArrayList<String>();
    private final ToolkitLog.RecordListener listener = new ToolkitLog.RecordListener() {
        @Override
        public void onRecord(LogRecord record) {
            if (record.getEventType() == EventType.INBOX
                    && "closed".equals(record.getFields().get("action"))) {
                closings.add(record.getFields().get("reason"));
            }
        }
    };

    @BeforeEach
    void open() {
        ToolkitLog.addRecordListener(listener);
        // Opening again for the same operator reports ALREADY_OPEN, and another player is refused
        // while it is open.
        assertEquals(InboxGate.OpenResult.OPENED, InboxGate.open(true, dev, "Dev", NONE));
        assertEquals(InboxGate.OpenResult.ALREADY_OPEN, InboxGate.open(true, dev, "Dev", NONE));
        assertEquals(InboxGate.OpenResult.OPEN_FOR_ANOTHER,
                InboxGate.open(true, UUID.randomUUID(), "Other", NONE));
    }

    @AfterEach
    void reset() {
        ToolkitLog.removeRecordListener(listener);
        InboxGate.resetForTesting();
        ToolkitState.clearPendingRejoin();
    }

    @Test
    void aReconnectSuspendsUntilTheOperatorIsBackAndTheReconnectSettled() {
        // The rejoin was asked at T, 500 ms before the logout, so it is fresh; the logout suspends
        // the inbox and marks the rejoin as leaving.
        ToolkitState.setPendingRejoin(new PendingRejoin(dev, "tok", 5L, T));
        InboxGate.loggedOut(dev, NONE, T + 500, WINDOW);
        assertTrue(InboxGate.current().isSuspended());
        assertTrue(ToolkitState.getPendingRejoin().isLeaving());

        // Exactly at logout plus WINDOW the gate still waits; the second test shows that one
        // millisecond later it closes.
        InboxGate.settle(T + 500 + WINDOW, false, NONE); // the deadline itself still waits
        // Returning under a new name changes the operator name once the gate settles.
        InboxGate.loggedIn(dev, "Dev2", NONE, T + 500 + WINDOW);
        // While true is passed, the suspension holds even with the operator back; the next settle
        // with false lifts it and clears the pending rejoin.
        InboxGate.settle(T + 40_000, true, NONE); // back, but the reconnect is not settled
        assertTrue(InboxGate.current().isSuspended());

        InboxGate.settle(T + 41_000, false, NONE);
        assertFalse(InboxGate.current().isSuspended());
        assertEquals("Dev2", InboxGate.current().getOperatorName());
        assertNull(ToolkitState.getPendingRejoin());
        assertTrue(closings.isEmpty());
    }

    @Test
    void theInboxClosesWhenTheReconnectIsStaleOrTheOperatorIsNotBackInTime() {
        // Asked at T - WINDOW - 1, the rejoin is WINDOW + 1 ms older than the logout at T, so the
        // inbox closes at once.
        ToolkitState.setPendingRejoin(new PendingRejoin(dev, "tok", 5L, T - WINDOW - 1));
        InboxGate.loggedOut(dev, NONE, T, WINDOW); // asked too long ago
        assertFalse(InboxGate.isOpen());

        InboxGate.open(true, dev, "Dev", NONE);
        ToolkitState.setPendingRejoin(new PendingRejoin(dev, "tok", 5L, T));
        InboxGate.loggedOut(dev, NONE, T, WINDOW);
        InboxGate.settle(T + WINDOW + 1, false, NONE); // not back by the deadline
        assertFalse(InboxGate.isOpen());
        // Logging in after the close does not reopen the inbox.
        InboxGate.loggedIn(dev, "Dev", NONE, T + WINDOW + 2);
        assertFalse(InboxGate.isOpen());

        assertEquals(2, closings.size());
        for (String reason : closings) {
            assertEquals("operatorLeft", reason);
        }
        // Closing an inbox that is already closed returns false.
        assertFalse(InboxGate.close("closed", NONE));
    }
}
