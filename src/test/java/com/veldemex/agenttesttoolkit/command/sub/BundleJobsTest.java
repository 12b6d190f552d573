/*
 * Runs bundles end to end through a started game, as a user would, by typing chat and console
 * commands, stepping ticks and reading printed lines and log records. It covers waits on chunks,
 * records and log lines, a checkpoint held until the operator acknowledges it, display cues, a
 * scenario lock kept on disk across a restart, item pickup records, and a run stopped by the
 * operator's death. Each trigger is caused only after the run has reached the step waiting for it.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import static com.veldemex.agenttesttoolkit.Game.bundle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Bundle waits, checkpoints, scenarios and observers, through the launcher as a user runs them. */
class BundleJobsTest {

    /** The fields of the AWAIT records a bundle wrote, in order. */
    private static List<Map<String, String>> awaits(Game game, String bundle) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // Holds the lock on game.records for the whole scan, so the iteration sees one consistent
        // list.
        synchronized (game.records) {
            for (LogRecord record : game.records) {
                // Keeps only AWAIT records whose bundle field names the given bundle, in the order
                // they were logged.
                if (record.getEventType().name().equals("AWAIT") && bundle.equals(record.getFields().get("bundle"))) {
                    found.add(record.getFields());
                }
            }
        }
        return found;
    }

    private static boolean printed(Game game, String line) {
        // Matches a whole printed line exactly, not a substring.
        return game.host.output.contains(line);
    }

    @Test
    void awaitsHoldTheRunUntilChunksARecordAndLogLinesCome() throws Exception {
        // Five waits, then a say. The last four waits carry a limit of 50.
        Game game = Game.start(false, dir -> bundle(dir, "waits", "{\"steps\": [\"devtool await chunks 0 0 15 15\","
                + " \"devtool await chunks 400 400 400 400 50\", \"devtool await record OPERATOR action=bound 50\","
                + " \"devtool await log server \\\"Hello server\\\" 50\","
                + " \"devtool await log client \\\"Hello client\\\" 50\", \"say done\"]}"));
        game.chat("/devtool session start demo");
        // Typed outside a bundle, the chunk wait answers at once: the single-position region is
        // one chunk, and it is pending.
        assertTrue(game.chat("/devtool await chunks 400 400 400 400").get(0).contains("Not ready: 0 of 1 chunks"));
        assertEquals("pending", game.last("AWAIT").getFields().get("outcome"));

        game.chat("/devtool run waits");
        game.ticks(5);
        // After five ticks only the first wait is recorded, showing the run is held at the second.
        assertEquals(1, awaits(game, "waits").size());
        // The triggers come in the order of the steps, with ticks between them so the run reaches
        // each wait before its cause happens.
        game.host.server.func_71218_a(0).func_72863_F().func_186025_d(25, 25);
        game.ticks(2);
        game.chat("/devtool session operator Dev");
        game.ticks(2);
        game.console("say Hello server");
        game.ticks(2);
        game.console("say Hello client");
        game.ticks(4);

        List<Map<String, String>> awaits = awaits(game, "waits");
        // All five waits end satisfied. The record wait names OPERATOR, the server-side log wait
        // sees the line with its [Server] prefix, and the client-side one names the player Dev.
        assertEquals(5, awaits.size(), awaits.toString());
        for (Map<String, String> await : awaits) {
            assertEquals("satisfied", await.get("outcome"), await.toString());
        }
        assertEquals("OPERATOR", awaits.get(2).get("matchedType"));
        assertEquals("[Server] Hello server", awaits.get(3).get("matchedLine"));
        assertEquals("Dev", awaits.get(4).get("player"));
        assertTrue(printed(game, "[Dev] done"));
        assertEquals("0", game.last("BUNDLE_END").getFields().get("failed"));
    }

    @Test
    void checkpointHoldsTheRunUntilTheOperatorAcksAndCuesReachTheClient() throws Exception {
        // The bundle arms a checkpoint named go with a limit of 400, and the say step must not run
        // before it is acknowledged.
        Game game = Game.start(false, dir -> bundle(dir, "ready",
                "{\"steps\": [\"devtool checkpoint arm go 400\", \"say after ack\"]}"));
        game.ticks(2);
        game.chat("/devtool session start demo");
        game.chat("/devtool session operator Dev");
        game.chat("/devtool run ready");
        game.ticks(10);
        // With an operator set, the checkpoint shows as a panel overlay that carries the ack hint,
        // and the run stays held.
        assertEquals("panel", game.last("CHECKPOINT").getFields().get("form"));
        assertTrue(printed(game, "[Dev] overlay: go / Type /devtool checkpoint ack"), game.host.output.toString());
        assertFalse(printed(game, "[Dev] after ack"));

        // The ack clears the overlay, lets the next step print, and logs the wait as a satisfied
        // checkpoint.
        game.chat("/devtool checkpoint ack");
        game.ticks(3);
        assertTrue(printed(game, "[Dev] overlay: none"));
        assertTrue(printed(game, "[Dev] after ack"));
        assertEquals("checkpoint", game.last("AWAIT").getFields().get("kind"));
        assertEquals("satisfied", game.last("AWAIT").getFields().get("outcome"));

        // Each cue form reaches Dev differently: panel as an overlay, title with a "(title)"
        // prefix, chat with the DevToolkit tag, and actionbar as the bare text.
        game.chat("/devtool checkpoint cue hello panel");
        game.chat("/devtool checkpoint cue t1 title");
        game.chat("/devtool checkpoint cue c1 chat");
        game.chat("/devtool checkpoint cue a1 actionbar");
        game.ticks(2);
        assertTrue(printed(game, "[Dev] overlay: hello"));
        assertTrue(printed(game, "[Dev] (title) t1"));
        assertTrue(printed(game, "[Dev] [DevToolkit] c1"));
        assertTrue(printed(game, "[Dev] a1"));
    }

    @Test
    void scenarioLockOutlivesARestartAndRefusesAnotherBundle() throws Exception {
        // The first game records a scenario checkpoint that expects bundle two after a fatal stop,
        // then shuts down.
        Game first = Game.start(false, dir -> {
            bundle(dir, "one", "{\"steps\": [\"say part one\"]}");
            bundle(dir, "two", "{\"steps\": [\"say part two\"]}");
        });
        first.chat("/devtool session start demo");
        assertTrue(first.chat("/devtool scenario checkpoint s1 next two fatal").get(0)
                .contains("Scenario 's1' expects 'two' next after a fatal stop"));
        first.host.stop();

        // The new game starts on a copy of the first game's directory, so the scenario state comes
        // back from disk and is reported as present.
        Game game = Game.start(false, dir -> copy(first.host.gameDir.toPath(), dir.toPath()));
        assertEquals("present", game.last("SCENARIO").getFields().get("state"));
        assertEquals("s1", game.last("SCENARIO").getFields().get("scenarioId"));
        assertTrue(game.chat("/devtool scenario status").get(0).contains("Scenario 's1' expects 'two'"));
        // While s1 waits for two, running one is refused as wrongBundle, and running two is logged
        // as a resume. Completing s1, then abandoning a fresh s2, leaves no checkpoint.
        assertTrue(game.chat("/devtool run one").get(0).contains("Scenario 's1' expects 'two' next, so 'one' cannot run (wrongBundle)."));
        assertEquals("refuse", game.last("SCENARIO").getFields().get("action"));
        assertTrue(game.chat("/devtool run two").get(0).contains("Running bundle 'two'"));
        assertEquals("resume", game.last("SCENARIO").getFields().get("action"));
        assertTrue(game.chat("/devtool scenario complete s1").get(0).contains("Scenario 's1' completed."));
        game.chat("/devtool scenario checkpoint s2 next one");
        assertTrue(game.chat("/devtool scenario abandon s2").get(0).contains("Scenario 's2' abandoned."));
        assertTrue(game.chat("/devtool scenario status").get(0).contains("No scenario checkpoint."));
    }

    private static void copy(Path from, Path to) {
        // Files.walk lists each directory before its contents, so the directory is created before
        // any file is copied into it. The stream is closed by the try block.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolves by the relative path's string, rebuilding the same layout under the
                // target.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING overwrites files that already exist at the target instead
                    // of failing on them.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // Rethrows an IO failure unchecked, so a failed copy stops the test with its cause.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void pickupIsRecordedAndTheOperatorsDeathStopsTheRun() throws Exception {
        Game game = Game.start(false, dir -> bundle(dir, "long",
                "{\"steps\": [\"devtool checkpoint arm wait 400\", \"say never\"]}"));
        game.chat("/devtool session start demo");
        game.chat("/devtool session operator Dev");
        // The apple stack is summoned where Dev stands. One tick is enough for the pickup, and its
        // record gives the item, the count 3 and the player.
        game.console("summon item 0.5 4 0.5 {Item:{id:\"minecraft:apple\",Count:3b}}");
        game.ticks(1);
        Map<String, String> pickup = game.last("ITEM_PICKUP").getFields();
        assertEquals("minecraft:apple", pickup.get("item"));
        assertEquals("3", pickup.get("count"));
        assertEquals("Dev", pickup.get("player"));

        // The run is held at a checkpoint with a limit of 400, so it is still active when Dev is
        // killed.
        game.chat("/devtool run long");
        game.ticks(3);
        game.console("kill Dev");
        // The death is recorded with no ticks in between: it names the held bundle and damage type
        // outOfWorld. BUNDLE_END gives operatorDied and stoppedEarly true, and the say step never
        // prints afterwards.
        assertEquals("long", game.last("OPERATOR_DEATH").getFields().get("bundle"));
        assertEquals("outOfWorld", game.last("OPERATOR_DEATH").getFields().get("damageType"));
        Map<String, String> end = game.last("BUNDLE_END").getFields();
        assertEquals("operatorDied", end.get("reason"));
        assertEquals("true", end.get("stoppedEarly"));
        game.ticks(3);
        assertFalse(printed(game, "[Dev] never"));
    }
}
