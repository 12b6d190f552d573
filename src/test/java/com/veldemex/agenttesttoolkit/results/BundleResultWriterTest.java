/*
 * Feeds a BundleResultCollector the log records of one bundle run, then checks the JSON result
 * file it writes when told that the execution finished. The header comes from the first
 * BUNDLE_START and the summary from BUNDLE_END. The session comes from an ASSERT record and the
 * operator from an OPERATOR record. ASSERT, ERROR and TOLERATED records are sorted into their own
 * arrays. The file is named from the bundle name and the start tick, and that name is handed back
 * to the execution.
 */
package com.veldemex.agenttesttoolkit.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldemex.agenttesttoolkit.bundle.BundleDefinition;
import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.CommandDispatcher;
import com.veldemex.agenttesttoolkit.bundle.CommandOutcome;
import com.veldemex.agenttesttoolkit.bundle.RunOrigin;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleResultWriterTest {

    @Test
    void fileCarriesStartEndRecordsSessionAndOperator(@TempDir File dir) throws Exception {
        // The hash of this parsed one-step definition is the value the file must carry.
        BundleDefinition definition = BundleDefinition.parse("smoke",
                "{\"steps\":[\"say hi\"]}".getBytes(StandardCharsets.UTF_8));
        // The dispatcher reports success for any command; the execution serves to hold the
        // definition and to receive the result file name.
        CommandDispatcher none = command -> CommandOutcome.success();
        BundleExecution execution = new BundleExecution(definition, new RunOrigin("Dev", RunOrigin.CHAT, 4), null,
                none, () -> RecordContext.Snapshot.NONE, null, null);
        // 1234 is written to the file as startedAtMillis.
        BundleResultCollector collector = new BundleResultCollector(dir, "Dev", 1234L, "world");
        // requestId is added as null and must come out as JSON null rather than being dropped.
        collector.accept(LogRecord.of(EventType.BUNDLE_START).add("worldTick", 100L).add("channel", "chat")
                .add("caller", "Dev").add("requestId", null));
        collector.accept(LogRecord.of(EventType.ASSERT).add("session", "demo").add("outcome", "pass"));
        collector.accept(LogRecord.of(EventType.OPERATOR).add("action", "bound").add("name", "Alex"));
        // A nested run's start changes neither the file's header nor its name.
        collector.accept(LogRecord.of(EventType.BUNDLE_START).add("worldTick", 105L).add("channel", "nested"));
        // The TOLERATED record lands in toleratedSteps and the ERROR record lands in failures, yet
        // no failed key is written.
        collector.accept(LogRecord.of(EventType.TOLERATED).add("key", "k"));
        collector.accept(LogRecord.of(EventType.ERROR).add("message", "m"));
        collector.accept(LogRecord.of(EventType.BUNDLE_END).add("worldTick", 110L).add("executed", 1)
                .add("stoppedEarly", false).add("reason", "completed"));
        // The second finished call, after a MARK, leaves the file unchanged: no marker is recorded
        // and the name stays smoke-100.json.
        collector.finished(execution);
        collector.accept(LogRecord.of(EventType.MARK));
        collector.finished(execution);

        // The name comes from the bundle name smoke and the first start tick 100, not from the
        // nested run's tick 105.
        assertEquals("smoke-100.json", execution.getResultFile());
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(new File(dir, "smoke-100.json")
                .toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(definition.getHash(), json.get("hash").getAsString());
        assertEquals(1234L, json.get("startedAtMillis").getAsLong());
        // Ticks and counts are strings in the file because record fields are stored as text.
        assertEquals("100", json.get("startTick").getAsString());
        assertEquals("chat", json.get("channel").getAsString());
        assertEquals("Dev", json.get("caller").getAsString());
        assertTrue(json.get("requestId").isJsonNull());
        assertEquals("110", json.get("endTick").getAsString());
        assertEquals("1", json.get("executed").getAsString());
        assertEquals("false", json.get("stoppedEarly").getAsString());
        assertFalse(json.has("failed"));
        assertEquals("demo", json.get("session").getAsString());
        assertEquals("Alex", json.get("operator").getAsString());
        assertEquals(1, json.getAsJsonArray("assertions").size());
        assertEquals(1, json.getAsJsonArray("failures").size());
        assertEquals(1, json.getAsJsonArray("toleratedSteps").size());
        assertEquals(0, json.getAsJsonArray("markers").size());
        assertFalse(json.has("steps"));
    }
}
