/*
 * Checks that the poller takes no request while the inbox operator is away on a reconnect. The
 * request file must stay pending and the handler must never run.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.state.PendingRejoin;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InboxPollerTest {

    private static final RecordContext.Snapshot NONE = RecordContext.Snapshot.NONE;

    @TempDir
    Path dir;

    private final List<String> handled = new ArrayList<String>();
    /**
     * Each request the poller hands over is recorded as id:verb, so an empty list means nothing
     * was taken.
     */
    private final InboxPoller poller = new InboxPoller((server, request, context) ->
            handled.add(request.getId() + ":" + request.getVerb()));

    @AfterEach
    void reset() {
        // InboxGate and the pending rejoin are static state, cleared so the next test starts with
        // the gate closed and no rejoin.
        InboxGate.resetForTesting();
        ToolkitState.clearPendingRejoin();
    }

    @Test
    void nothingIsTakenWhileTheOperatorIsAwayForAReconnect() throws IOException {
        InboxFiles files = new InboxFiles(dir.toFile());
        UUID dev = UUID.randomUUID();
        InboxGate.open(true, dev, "Dev", NONE);
        Files.write(dir.resolve("d.request"), "devtool save".getBytes(StandardCharsets.UTF_8));
        // A pending rejoin for Dev registered before loggedOut makes the logout count as a
        // reconnect, not a leave.
        ToolkitState.setPendingRejoin(new PendingRejoin(dev, "tok", 1L, System.currentTimeMillis()));
        InboxGate.loggedOut(dev, NONE, System.currentTimeMillis(), 30_000L);
        poller.poll(null, files, NONE);
        assertEquals(Arrays.asList("d"), files.pendingIds());
        assertTrue(handled.isEmpty(), handled.toString());
    }
}
