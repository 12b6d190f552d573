/*
 * Starts a client game with files prepared in its game directory and checks jobs the client runs
 * on its own: hiding chat history from config and switching it back with a bound key, dismissing
 * the tutorial on the first main-menu tick, and keeping a pause note in the inbox while the pause
 * menu is open. Each test writes its files through the files consumer before the game starts, then
 * presses keys one tick at a time. Results are read from log records, from the open screen, or
 * from files on disk.
 */
package com.veldemex.agenttesttoolkit.client;

import static com.veldemex.agenttesttoolkit.Game.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.tutorial.TutorialSteps;

import org.junit.jupiter.api.Test;

/** The client's own jobs as the client proxy joins them: chat history, the tutorial, the pause note. */
class ClientStartTest {

    /**
     * Takes alternating path and text arguments, each path relative to the directory passed in; an
     * odd count throws when the missing text is read.
     */
    private static Consumer<File> files(String... pathsAndTexts) {
        return dir -> {
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                write(new File(dir, pathsAndTexts[i]), pathsAndTexts[i + 1]);
            }
        };
    }

    /**
     * One tick after each key lets the client act on it before the next press or assertion.
     */
    private static void press(Game game, String key) {
        game.host.key(key);
        game.ticks(1);
    }

    @Test
    void configHidesChatHistoryAndTheBoundKeyShowsItAgain() throws Exception {
        // The config turns hiding on, and options.txt binds the chat history listener's key.
        Game game = Game.start(false, files("config/devtool/devtool.cfg", "client {\n    B:hideChatHistory=true\n}\n",
                "options.txt", "key_" + ChatHistoryListener.KEY_NAME + ":35\n"));
        assertEquals("true", game.last("CLIENT_OPTION").getFields().get("value"));
        assertEquals("config", game.last("CLIENT_OPTION").getFields().get("by"));
        press(game, "T");
        // With hiding on, opening chat shows HistoryHiddenChat instead of the plain GuiChat.
        assertSame(HistoryHiddenChat.class, game.host.client.field_71462_r.getClass());
        press(game, "ESCAPE");
        press(game, "H");
        // The CLIENT_OPTION record's "by" field tells whether the change came from the config or
        // from the key.
        assertEquals("false", game.last("CLIENT_OPTION").getFields().get("value"));
        assertEquals("key", game.last("CLIENT_OPTION").getFields().get("by"));
        press(game, "T");
        assertSame(GuiChat.class, game.host.client.field_71462_r.getClass());
    }

    @Test
    void firstMainMenuTickDismissesTheTutorial() throws Exception {
        Game game = Game.start(false, files("config/devtool/devtool.cfg", "client {\n    B:dismissTutorial=true\n}\n"));
        // The ENVIRONMENT record keeps the tutorial step that was in place before it was
        // dismissed.
        assertEquals("movement", game.last("ENVIRONMENT").getFields().get("tutorialWas"));
        assertSame(TutorialSteps.NONE, game.host.client.field_71474_y.field_193631_S);
        // The dismissal is also written to options.txt, not only set in memory.
        String options = new String(Files.readAllBytes(new File(game.host.gameDir, "options.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(options.contains("tutorialStep:none"), options);
    }

    @Test
    void pauseNoteStandsInTheInboxWhilePausedWithTheReopenedSavesTick() throws Exception {
        // The level.txt save seeds the world the client reopens.
        Game game = Game.start(false, files("config/devtool/inbox/placed.txt", "", "saves/world/level.txt", "time 5000\n"));
        File note = new File(game.host.gameDir, "config/devtool/inbox/paused.json");
        press(game, "ESCAPE");
        // One more tick after the key, because the note is written on a later tick than the one
        // that opens the pause menu.
        game.ticks(1);
        String json = new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"screen\": \"net.minecraft.client.gui.GuiIngameMenu\""), json);
        // The note's worldTick must equal the server world's current time.
        assertTrue(json.contains("\"worldTick\": " + game.host.server.func_71218_a(0).func_82737_E()), json);
        press(game, "ESCAPE");
        game.ticks(1);
        // Closing the pause menu removes the note.
        assertFalse(note.exists());
    }
}
