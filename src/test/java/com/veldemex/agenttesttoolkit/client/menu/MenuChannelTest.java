/*
 * Tests the client request channel that works at the launcher's menu. A test writes an id.request
 * file holding one line into config/devtool/client-inbox, ticks until the matching id.result.json
 * appears, then reads outcome, reason and other fields from its JSON. menu() starts the game with
 * the channel switched on and waits one interval so the channel is listening before any request.
 * The requests create, open and join worlds, read the screen, click, take screenshots, show mod
 * info, close and quit, and they are refused when malformed, unknown or repeated.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import static com.veldemex.agenttesttoolkit.Game.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldemex.agenttesttoolkit.Game;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.fml.client.GuiModList;

import org.junit.jupiter.api.Test;

/** The client request channel's jobs, on request files in config/devtool/client-inbox/ at the launcher's menu. */
class MenuChannelTest {

    /**
     * The config text that switches the request channel on; every game here starts with it.
     */
    private static final String ON = "client {\n    B:requestChannel=true\n}\n";

    /** The client at the main menu with the channel on; {@code dedicated}: the launcher's server runs beside it. */
    private static Game menu(boolean dedicated, String... pathsAndTexts) throws Exception {
        // The config is written first and the extra path/text pairs after it, all before the
        // client starts.
        Game game = Game.atMenu(dedicated, dir -> {
            write(new File(dir, "config/devtool/devtool.cfg"), ON);
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                write(new File(dir, pathsAndTexts[i]), pathsAndTexts[i + 1]);
            }
        });
        // One interval lets the channel start and write status.json before any test reads it.
        game.ticks(MenuChannel.INTERVAL_TICKS);
        return game;
    }

    private static File inbox(Game game) {
        return new File(game.host.gameDir, "config/devtool/client-inbox");
    }

    /** Places a request and ticks the game (some steps wait for the clock too) until its result file is there. */
    private static JsonObject ask(Game game, String id, String line) throws Exception {
        write(new File(inbox(game), id + ".request"), line + "\n");
        File result = new File(inbox(game), id + ".result.json");
        // Polls for up to 20 seconds of wall time, ticking each round; if the result never
        // appears, the read below fails with a missing-file exception rather than an assertion.
        for (long end = System.currentTimeMillis() + 20000; !result.exists() && System.currentTimeMillis() < end; ) {
            game.ticks(1);
            Thread.sleep(2);
        }
        return new JsonParser().parse(new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String field(JsonObject result, String name) {
        // A missing field gives null, so an assertion shows null instead of throwing.
        return result.has(name) ? result.get(name).getAsString() : null;
    }

    private static void assertRefused(String reason, JsonObject result) {
        // The whole result JSON serves as the failure message.
        assertEquals("refused", field(result, "outcome"), result.toString());
        assertEquals(reason, field(result, "reason"), result.toString());
    }

    private static void assertDone(JsonObject result) {
        assertEquals("done", field(result, "outcome"), result.toString());
    }

    @Test
    void statusSaysListeningAndARequestPlacedBeforeIsRefused() throws Exception {
        // This request exists before the channel starts, so it is answered with placedBeforeStart
        // instead of being run.
        Game game = menu(false, "config/devtool/client-inbox/early.request", "screen\n");
        String status = new String(Files.readAllBytes(new File(inbox(game), "status.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(status.contains("\"listening\": true"), status);
        JsonObject early = new JsonParser().parse(new String(Files.readAllBytes(
                new File(inbox(game), "early.result.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertRefused("placedBeforeStart", early);
    }

    @Test
    void createJoinsANewWorldAndRefusesATakenNameOrAnUnknownBlock() throws Exception {
        Game game = menu(false, "saves/Taken/level.dat", "seed=1\n");
        assertRefused("exists", ask(game, "taken", "create Taken"));
        // The flat layout names an unknown block, and the refusal's detail names that block.
        JsonObject unknown = ask(game, "block", "create Beta type=flat flat=3;minecraft:bedrock,nomod:brick;1;");
        assertRefused("badArguments", unknown);
        assertEquals("unknownBlock:nomod:brick", field(unknown, "detail"));
        // Creating joins the new world: the server's world name, seed 42 and a client player all
        // follow from it.
        JsonObject created = ask(game, "alpha", "create Alpha seed=42 mode=survival");
        assertDone(created);
        assertEquals("Alpha", field(created, "folder"));
        assertEquals("Alpha", game.host.server.func_71270_I());
        assertEquals(42L, game.host.server.func_71218_a(0).func_72905_C());
        assertNotNull(game.host.client.field_71439_g);
    }

    @Test
    void openAsksAboutAnOldSaveAndJoinsItWhenConfirmed() throws Exception {
        Game game = menu(false, "saves/Old/level.dat", "seed=5\n");
        assertRefused("notFound", ask(game, "none", "open Nowhere"));
        // An old save first gets a "question" result instead of opening; after Escape, the retry
        // with onQuestion=confirm answers the question and the world opens with its seed 5.
        JsonObject asked = ask(game, "report", "open Old");
        assertEquals("question", field(asked, "reason"));
        assertEquals("oldSave", field(asked, "question"));
        assertEquals("The world Old contains pre-update modding data", field(asked, "text"));
        game.host.key("ESCAPE");
        JsonObject opened = ask(game, "confirm", "open Old onQuestion=confirm");
        assertDone(opened);
        assertEquals("Old", game.host.server.func_71270_I());
        assertEquals(5L, game.host.server.func_71218_a(0).func_72905_C());
    }

    @Test
    void connectJoinsTheLaunchersDedicatedServerOnLoopbackOnly() throws Exception {
        // With the launcher's dedicated server beside the client, only a loopback address is
        // accepted.
        Game game = menu(true);
        assertRefused("notLocal", ask(game, "far", "connect 8.8.8.8"));
        assertDone(ask(game, "near", "connect 127.0.0.1"));
        assertNotNull(game.host.player("Dev"));
    }

    @Test
    void menuStepsAnswerWithTheirResultFilesAndQuitEndsTheGame() throws Exception {
        Game game = menu(false);
        // The main menu is expected to report four buttons.
        assertEquals("4", field(ask(game, "screen", "screen"), "buttons"));
        JsonObject picture = ask(game, "shot", "screenshot menu");
        assertDone(picture);
        assertTrue(new File(game.host.gameDir, field(picture, "file")).isFile());
        JsonObject mods = ask(game, "mods", "mods agenttesttoolkit");
        assertEquals("Agent Test Toolkit", field(mods, "name"));
        assertEquals("1.11.0", field(mods, "version"));
        // The mods request leaves the main menu showing; the click then opens the mod list.
        assertSame(GuiMainMenu.class, game.host.client.field_71462_r.getClass());
        JsonObject click = ask(game, "click", "click button label=Mods");
        assertEquals(GuiModList.class.getName(), field(click, "showing"));
        // close is refused as notPaused when the named screen is the mod list.
        assertRefused("notPaused", ask(game, "close", "close " + GuiModList.class.getName()));
        JsonObject quit = ask(game, "quit", "quit");
        // Quitting from the menu leaves no world, stops the client and removes status.json.
        assertEquals("false", field(quit, "leftWorld"));
        assertFalse(game.host.client.isRunning());
        assertFalse(new File(inbox(game), "status.json").exists());
    }

    @Test
    void inAWorldMenuStepsAreRefusedOrRunPausedAndQuitLeavesAndEndsTheGame() throws Exception {
        Game game = menu(false);
        assertDone(ask(game, "create", "create World"));
        // Once in a world, mods is refused, while with the pause menu open the screen request runs
        // and reports paused.
        assertRefused("inWorld", ask(game, "mods", "mods agenttesttoolkit"));
        game.host.key("ESCAPE");
        JsonObject paused = ask(game, "screen", "screen");
        assertDone(paused);
        assertEquals("true", field(paused, "paused"));
        JsonObject quit = ask(game, "quit", "quit");
        assertDone(quit);
        // Quitting from a world leaves it first, so leftWorld is true.
        assertEquals("true", field(quit, "leftWorld"));
        assertFalse(game.host.client.isRunning());
    }

    @Test
    void malformedLinesUnknownVerbsAndDuplicateIdsAreRefused() throws Exception {
        Game game = menu(false);
        // A tab inside the line makes it malformed.
        assertRefused("malformed", ask(game, "tab", "screen\tnow"));
        assertRefused("verbNotAllowed", ask(game, "fly", "fly away"));
        assertDone(ask(game, "twice", "screen"));
        // ask would find the earlier result file at once, so the test ticks one interval and reads
        // the duplicateId refusal from the MENU_STEP record.
        write(new File(inbox(game), "twice.request"), "screen\n");
        game.ticks(MenuChannel.INTERVAL_TICKS);
        assertEquals("duplicateId", game.last("MENU_STEP").getFields().get("reason"));
        assertEquals("twice", game.last("MENU_STEP").getFields().get("id"));
    }
}
