/*
 * Runs bundles end to end. The game starts with three bundle files written into its directory,
 * then a session and an operator are set before run smoke is given ticks to finish. Afterwards the
 * chat output, the BUNDLE_END counts, the BUNDLE_START channel and the JSON result file are
 * checked. Finally the refusals for a missing bundle and an unknown placeholder are checked, along
 * with the silence of a quiet bundle.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import static com.veldemex.agenttesttoolkit.Game.bundle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RunSubCommandTest {

    @Test
    void runCountsItsStepsWritesTheResultAndRefusesWhatCannotRun() throws Exception {
        Game game = Game.start(false, dir -> {
            // Six steps: a say using the operator's name, a passing and a failing assert, a kill,
            // an unknown subcommand tolerated by its declared key, and a say using a fixture
            // placeholder.
            bundle(dir, "smoke", "{\"steps\": [\"say hi ${operator.name}\", \"devtool assert player Dev dimension 0\","
                    + " \"devtool assert player Dev dimension 1\", \"kill @e[type=minecraft:pig]\","
                    + " {\"command\": \"devtool bogus\", \"tolerate\": [\"devtool.unknownSubcommand\"]},"
                    + " \"say ${fixture.gate.uuid}\"]}");
            // ${player} is not a known placeholder, so this bundle is refused before any step
            // runs.
            bundle(dir, "bad", "{\"steps\": [\"say ${player}\"]}");
            bundle(dir, "hush", "{\"quiet\": true, \"steps\": [\"devtool save\"]}");
        });
        game.chat("/devtool session start demo");
        game.chat("/devtool session operator Dev");
        assertTrue(game.chat("/devtool run smoke").get(0).contains("Running bundle 'smoke': 6 step(s)"));
        // Seven ticks are enough for smoke to end with reason completed.
        game.ticks(7);

        assertTrue(game.host.output.contains("[Dev] hi Dev"));
        assertEquals("fail", game.last("ASSERT").getFields().get("outcome"));
        Map<String, String> end = game.last("BUNDLE_END").getFields();
        assertEquals("5", end.get("executed"));
        assertEquals("2", end.get("failed"));
        // The tolerate list on devtool bogus gives the single declared toleration, kept apart from
        // the built-in one.
        assertEquals("1", end.get("toleratedBuiltIn"));
        assertEquals("1", end.get("toleratedDeclared"));
        assertEquals("completed", end.get("reason"));
        LogRecord start = game.last("BUNDLE_START");
        assertEquals("chat", start.getFields().get("channel"));
        // The result file is named after the bundle and the worldTick of BUNDLE_START, under
        // config/devtool/results.
        File result = new File(game.host.gameDir,
                "config/devtool/results/smoke-" + start.getFields().get("worldTick") + ".json");
        String json = new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"failed\": \"2\""), json);
        assertTrue(json.contains("devtool.placeholder.unbound"), json);
        assertTrue(json.contains("\"outcome\": \"pass\""), json);

        assertTrue(game.chat("/devtool run nope").get(0).contains("Bundle not found: nope"));
        assertTrue(game.chat("/devtool run bad").get(0).contains("unknown placeholder ${player}"));
        // quiet suppresses even the start line that smoke printed.
        assertTrue(game.chat("/devtool run hush").isEmpty(), "a quiet run sends no start line");
    }
}
