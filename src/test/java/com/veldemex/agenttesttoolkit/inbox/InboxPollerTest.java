package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
    private final InboxPoller poller = new InboxPoller((server, request, context) ->
            handled.add(request.getId() + ":" + request.getVerb()));

    @AfterEach
    void reset() {
        InboxGate.resetForTesting();
        ToolkitState.clearPendingRejoin();
    }

    private void write(String name, String text) throws IOException {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private String reason(String id) throws IOException {
        JsonObject answer = new JsonParser().parse(new String(Files.readAllBytes(
                dir.resolve(id + ".result.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        return answer.get("outcome").getAsString() + ":" + answer.get("reason").getAsString();
    }

    @Test
    void leftoversAreRefusedThenDevtoolLinesHandedOnAndTheRestRefused() throws IOException {
        InboxFiles files = new InboxFiles(dir.toFile());
        UUID dev = UUID.randomUUID();
        InboxGate.open(true, dev, "Dev", NONE);
        write("old.request", "devtool save");
        assertEquals(1, InboxPoller.refuseLeftovers(files, NONE));
        assertEquals("refused:placedBeforeOpen", reason("old"));

        write("a.request", "devtool save");
        write("b.request", "say hi");
        write("c.request", "devtool");
        poller.poll(null, files, NONE);
        assertEquals(Arrays.asList("a:save"), handled);
        assertEquals("refused:notDevtool", reason("b"));
        assertEquals("refused:malformed", reason("c"));

        // A reused id is neither handled nor answered over the first answer.
        write("a.request", "devtool run smoke");
        poller.poll(null, files, NONE);
        assertEquals(Arrays.asList("a:save"), handled);
        assertFalse(Files.exists(dir.resolve("a.result.json")));

        // While the operator is away for a reconnect nothing is taken.
        write("d.request", "devtool save");
        ToolkitState.setPendingRejoin(new PendingRejoin(dev, "tok", 1L, System.currentTimeMillis()));
        InboxGate.loggedOut(dev, NONE, System.currentTimeMillis(), 30_000L);
        poller.poll(null, files, NONE);
        assertEquals(Arrays.asList("a", "d"), files.pendingIds());
        assertEquals(Arrays.asList("a:save"), handled);
    }
}
