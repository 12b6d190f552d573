/*
 * End-to-end tests that start a whole game through the Game helper and drive it with chat and
 * console lines. Each test then checks the printed lines and the latest ToolkitLog record of a
 * given type. Every test starts its own game in a fresh temporary folder. Record fields are read
 * as strings, so numbers and lists are compared as their text.
 */
package com.veldemex.agenttesttoolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The start and core jobs, through the launcher as a user runs it. */
class AgentTestToolkitTest {

    @Test
    void startsWritesDefaultConfigAndStops() throws Exception {
        // A dedicated start with no files prepared, so the config file seen here was written by
        // the game, with the toolkit disabled.
        Game game = Game.start(true, null);
        String cfg = new String(Files.readAllBytes(new File(game.host.gameDir, "config/devtool/devtool.cfg").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(cfg.contains("B:enabled=false"), cfg);
        // The WORLD record names the loaded folder, world in a fresh game folder.
        assertEquals("world", game.last("WORLD").getFields().get("folder"));
        game.host.stop();
    }

    @Test
    void usageForMissingOrUnknownWordAndAlias() throws Exception {
        Game game = Game.start();
        List<String> help = game.chat("/devtool");
        assertTrue(help.get(0).contains("Usage"), help.toString());
        assertTrue(help.stream().anyMatch(l -> l.contains("session start <name>")), help.toString());
        // att is accepted as an alias of devtool; the usage text is printed first and the
        // unknown-word message last.
        List<String> unknown = game.chat("/att bogus");
        assertTrue(unknown.get(0).contains("Usage"), unknown.toString());
        assertTrue(unknown.get(unknown.size() - 1).contains("[DevToolkit] Unknown subcommand 'bogus'."), unknown.toString());
    }

    @Test
    void failureReachesThePlayerInEnglish() throws Exception {
        Game game = Game.start();
        // Dev is in survival, so expecting creative fails, and the message reaches Dev's chat with
        // Dev's name in front.
        List<String> failed = game.chat("/devtool assert player Dev gamemode creative");
        assertEquals("[Dev] [DevToolkit] Assertion failed: expected creative, observed survival.",
                failed.get(failed.size() - 1));
    }

    @Test
    void sessionStartOperatorReplaceAndStop() throws Exception {
        Game game = Game.start();
        game.chat("/devtool session start demo");
        game.chat("/devtool session operator Dev");
        assertEquals("bound", game.last("OPERATOR").getFields().get("action"));
        assertEquals("demo", game.last("OPERATOR").getFields().get("session"));
        List<String> failed = game.chat("/devtool session operator Nobody");
        // An unknown player is reported with the raw translation key, not translated text.
        assertTrue(failed.get(0).contains("commands.generic.player.notFound: Nobody"), failed.toString());
        game.chat("/att session start other");
        // Starting under another name replaces the session: the latest SESSION record is the new
        // start, stamped other, and the operator was unbound on the way.
        assertEquals("other", game.last("SESSION").getFields().get("session"));
        assertEquals("unbound", game.last("OPERATOR").getFields().get("action"));
        game.chat("/devtool session stop");
        assertEquals("stop", game.last("SESSION").getFields().get("action"));
    }

    @Test
    void saveAsPlayerAndFromConsole() throws Exception {
        Game game = Game.start();
        assertTrue(game.chat("/devtool save").contains("[Dev] [DevToolkit] Saved 3 worlds."));
        // Three worlds are saved, listed as dimensions 0, -1, 1 in that order.
        assertEquals("0,-1,1", game.last("SAVE").getFields().get("dimensions"));
        assertTrue(game.last("SAVE").getFields().get("playerFile").startsWith("playerdata/"));
        assertTrue(game.console("devtool save").contains("[DevToolkit] Saved 3 worlds."));
        // A console save has no player, so the record has no playerFile.
        assertNull(game.last("SAVE").getFields().get("playerFile"));
    }

    @Test
    void operatorLogoutUnbinds() throws Exception {
        Game game = Game.start();
        game.chat("/devtool session start demo");
        game.chat("/devtool session operator Dev");
        // After this call on Dev's player through the server, the binding must be released with an
        // unbound record.
        game.host.server.func_184103_al().func_72367_e(game.host.player("Dev"));
        assertEquals("unbound", game.last("OPERATOR").getFields().get("action"));
    }
}
