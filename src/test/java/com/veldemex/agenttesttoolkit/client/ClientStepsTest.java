/*
 * Drives client steps end to end: each one goes to the server as a "/devtool client" chat command
 * from the test player, runs on the client, and comes back as a "reported" log record that step()
 * picks out. started() and step() are shared with ClientLifecycleTest. The tests cover player
 * actions, key input and view changes, screen reading, clicks and typing, waits inside a bundle,
 * screenshots and refusals. Assertions read both the report fields and the live client and server
 * objects.
 */
package com.veldemex.agenttesttoolkit.client;

import static com.veldemex.agenttesttoolkit.Game.bundle;
import static com.veldemex.agenttesttoolkit.Game.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;

import org.junit.jupiter.api.Test;

/** The client steps as a user runs them: server command, channel, client, and the report coming back. */
class ClientStepsTest {

    /** The game with Dev's client past its hello, holding 5 apples and 3 sticks. */
    static Game started() throws Exception {
        // Two ticks let the client finish its hello before the items are given, and two more let
        // the gives arrive.
        Game game = Game.start();
        game.ticks(2);
        game.console("give Dev minecraft:apple 5");
        game.console("give Dev minecraft:stick 3");
        game.ticks(2);
        return game;
    }

    /** Runs a step as Dev and returns the fields of the client's report the server received for it. */
    static Map<String, String> step(Game game, String line, int ticks) {
        // Only records added after this index can belong to this step, so an earlier report of the
        // same step is never returned.
        int before = game.records.size();
        List<String> said = game.chat("/devtool client " + line);
        game.ticks(ticks);
        // Reports are matched on the step name, the first word of the line.
        String step = line.split(" ")[0];
        synchronized (game.records) {
            // Scans newest first, so if the step reported more than once within the window, the
            // latest report wins.
            for (int i = game.records.size() - 1; i >= before; i--) {
                Map<String, String> fields = game.records.get(i).getFields();
                if ("reported".equals(fields.get("action")) && step.equals(fields.get("step"))) {
                    return fields;
                }
            }
        }
        // Includes the chat replies so a failure shows why no report came.
        throw new AssertionError("no report for " + line + ": " + said);
    }

    @Test
    void playerActionsReportBackWithTheirFields() throws Exception {
        Game game = started();
        // Summons the pig that the later look and attack steps aim at.
        game.console("summon pig 0.5 4 3");
        game.ticks(2);
        Map<String, String> select = step(game, "select 1", 3);
        assertEquals("minecraft:stick", select.get("held"));
        assertEquals(1, game.host.player("Dev").field_71071_by.field_70461_c);
        // drop reports the count held before dropping: 3 sticks held, so the server's slot 1
        // afterwards holds 2.
        assertEquals("3", step(game, "drop", 3).get("heldCount"));
        assertEquals(2, game.host.player("Dev").field_71071_by.func_70301_a(1).func_190916_E());
        // showTicks=2 lies within the 4 ticks waited, so the tooltip is shown and closed again
        // before the report arrives.
        Map<String, String> tooltip = step(game, "tooltip 0 advanced showTicks=2", 4);
        assertEquals("Apple", tooltip.get("line1"));
        assertEquals("minecraft:apple", tooltip.get("line2"));
        assertEquals("done", tooltip.get("closed"));
        assertEquals("net.minecraft.client.gui.inventory.GuiInventory", step(game, "inventory", 3).get("showing"));
        step(game, "close", 2);
        // Turns toward the summoned pig so that the attack step hits an entity and not a block.
        step(game, "look 0 14.4", 2);
        Map<String, String> attack = step(game, "attack", 3);
        assertEquals("entity", attack.get("target"));
        assertEquals("minecraft:pig", attack.get("entityType"));
        // One attack is expected to leave the server's pig at 19 health.
        assertEquals(19F, pig(game).func_110143_aJ());
        // hold reports "started" at once; the CLIENT_ACTION record written once holding ends shows
        // it lasted the 3 ticks asked for.
        assertEquals("started", step(game, "hold use 3", 2).get("result"));
        game.ticks(4);
        assertEquals("3", game.last("CLIENT_ACTION").getFields().get("heldTicks"));
    }

    private static EntityLiving pig(Game game) {
        for (Entity entity : game.host.server.func_71218_a(0).field_72996_f) {
            if (entity instanceof EntityLiving) {
                return (EntityLiving) entity;
            }
        }
        return null;
    }

    @Test
    void inputStepsPressKeysTurnAndSwitchView() throws Exception {
        Game game = started();
        game.console("summon pig 0.5 4 3");
        game.ticks(2);
        // The "key.hotbar" prefix matches nine bindings.
        Map<String, String> keys = step(game, "keys key.hotbar", 2);
        assertEquals("9", keys.get("listed"));
        step(game, "key key.hotbar.3 press", 3);
        // The third hotbar key selects index 2, since hotbar indices count from 0.
        assertEquals(2, game.host.client.field_71439_g.field_71071_by.field_70461_c);
        // route=queue sends the attack down the queued path; the pig's health in the client world
        // shows the hit landed.
        assertEquals("queue", step(game, "key key.attack press route=queue", 4).get("route"));
        assertEquals("19.00", pigHealth(game));
        // The end of this raw hold is checked on the last CLIENT_ACTION record rather than on the
        // step's report.
        step(game, "key key.hotbar.5 hold 2 raw=true", 4);
        assertEquals("done", game.last("CLIENT_ACTION").getFields().get("result"));
        // A turn spread over 3 ticks reports "started"; 4 more ticks later the server player faces
        // yaw 90 and pitch 30 within 0.01.
        assertEquals("started", step(game, "look 90 30 over=3", 2).get("result"));
        game.ticks(4);
        assertEquals(90F, game.host.player("Dev").field_70177_z, 0.01F);
        assertEquals(30F, game.host.player("Dev").field_70125_A, 0.01F);
        Map<String, String> face = step(game, "face @e[type=pig]", 2);
        assertEquals("minecraft:pig", face.get("entityType"));
        // The back view is expected to set the asserted client option to 1.
        assertEquals("back", step(game, "view back", 2).get("view"));
        assertEquals(1, game.host.client.field_71474_y.field_74320_O);
        // Losing focus is expected to open the pause menu.
        Map<String, String> focus = step(game, "focus lost", 2);
        assertEquals("net.minecraft.client.gui.GuiIngameMenu", focus.get("showing"));
    }

    private static String pigHealth(Game game) {
        // Reads the pig from the client world, unlike pig(), which reads the server world.
        for (Entity entity : game.host.client.field_71441_e.field_72996_f) {
            if (entity instanceof EntityLiving) {
                // Locale.ROOT keeps a dot as the decimal mark whatever the default locale, so the
                // string compares as "19.00".
                return String.format(java.util.Locale.ROOT, "%.2f", ((EntityLiving) entity).func_110143_aJ());
            }
        }
        return "none";
    }

    @Test
    void screenStepsReadClickHoverAndType() throws Exception {
        Game game = started();
        step(game, "inventory", 3);
        Map<String, String> screen = step(game, "screen", 2);
        // The player's inventory screen lists 46 slots.
        assertEquals("46", screen.get("slots"));
        // Clicking slot 36 picks the apples up onto the cursor; clicking slot 40 by the direct
        // route puts them down, after which the server holds all 5 at inventory index 4.
        assertEquals("minecraft:apple", step(game, "click slot 36", 4).get("cursor"));
        Map<String, String> put = step(game, "click slot 40 route=direct", 3);
        assertEquals("direct", put.get("route"));
        assertEquals("minecraft:apple", put.get("item"));
        assertEquals(5, game.host.player("Dev").field_71071_by.func_70301_a(4).func_190916_E());
        assertEquals("Apple", step(game, "tooltip container 40", 3).get("line1"));
        // Hovers at fixed screen coordinates for 3 ticks, expecting an apple under the pointer,
        // and waits 6 ticks so the tooltip is drawn before the report.
        Map<String, String> hover = step(game, "hover 213 187 ticks=3 item=minecraft:apple", 6);
        assertEquals("done", hover.get("result"));
        assertEquals("drawn", hover.get("tooltip"));
        // The pointer is parked and then released, and the release report says it had been held.
        assertEquals("true", step(game, "pointer park", 2).get("parked"));
        assertEquals("true", step(game, "pointer release", 2).get("wasHeld"));
        assertEquals("2", step(game, "scroll 2", 2).get("notches"));
        // This mod offers no config screen, so the config step is refused with that reason.
        assertEquals("noConfigScreen", step(game, "config agenttesttoolkit", 2).get("reason"));
        step(game, "close", 2);
        // Opens chat so the type steps have a text field to write into.
        game.host.key("T");
        game.ticks(1);
        assertEquals("hi", step(game, "type hi", 4).get("fieldText"));
        // key=home moves the cursor to the start, so the next "x" lands before "hi".
        step(game, "type key=home", 3);
        assertEquals("xhi", step(game, "type x", 4).get("fieldText"));
        // Enter sends the line and closes chat, so no screen is showing and the server output
        // holds the chat message.
        assertEquals("none", step(game, "type key=enter", 3).get("showing"));
        assertTrue(game.host.output.contains("chat.type.text: Dev, xhi"), game.host.output.toString());
        game.host.key("ESCAPE");
        game.ticks(1);
        // Escape reopens the pause menu; its button is clicked by label, reported as button 4, and
        // the menu closes back to the game.
        Map<String, String> button = step(game, "click button label=Back to Game", 4);
        assertEquals("4", button.get("button"));
        assertEquals("none", button.get("showing"));
    }

    @Test
    void waitsInsideABundleHoldItUntilTheClientAndServerAgree() throws Exception {
        // The bundle mixes client steps with wait options and plain await steps, ten steps
        // numbered from 0 in the AWAIT records.
        Game game = Game.start(false, dir -> bundle(dir, "waits", "{\"steps\": ["
                + "\"devtool client select 2 wait=server\", \"devtool client look 45 10 over=5 wait=server\","
                + " \"devtool client hold use 10\", \"devtool client await use\","
                + " \"devtool client face @e[type=pig] wait=done expect=@e[type=pig]\","
                + " \"devtool client inventory wait=started waitTicks=20\", \"devtool client close wait=done\","
                + " \"devtool screenshot pic\", \"devtool await screenshot pic\", \"devtool await client Dev\"]}"));
        game.ticks(2);
        game.console("summon pig 0.5 4 3");
        // A wait option outside a bundle run is refused with a chat message.
        List<String> outside = game.chat("/devtool client select 2 wait=server");
        assertTrue(outside.get(outside.size() - 1).contains("[DevToolkit] Dev: waiting works only inside a bundle run."), outside.toString());
        game.chat("/devtool run waits");
        // Sixty ticks let every wait finish; the end record must count all 10 steps executed and
        // none failed.
        game.ticks(60);
        Map<String, String> end = game.last("BUNDLE_END").getFields();
        assertEquals("10", end.get("executed"));
        assertEquals("0", end.get("failed"));
        List<String> satisfied = new java.util.ArrayList<String>();
        synchronized (game.records) {
            for (LogRecord record : game.records) {
                if (record.getEventType().name().equals("AWAIT")
                        && "satisfied".equals(record.getFields().get("outcome"))) {
                    satisfied.add(record.getFields().get("step"));
                }
            }
        }
        // Every AWAIT names its bundle step by index, a client-step wait too.
        assertEquals(java.util.Arrays.asList("0", "1", "3", "4", "5", "6", "8", "9"), satisfied);
        // The select step's hotbar index 2 reached the server.
        assertEquals(2, game.host.player("Dev").field_71071_by.field_70461_c);
    }

    @Test
    void screenshotIsSavedAndReported() throws Exception {
        Game game = started();
        // Asks the player's client for a screenshot named "shot" in 2 ticks, with chat hidden.
        List<String> said = game.chat("/devtool screenshot shot 2 Dev hide=chat");
        assertTrue(said.get(said.size() - 1).contains("Screenshot 'shot' requested from Dev in 2 ticks."), said.toString());
        // requestTick names the saved file, so it is read now, before a later SCREENSHOT record
        // takes its place as the last one.
        long tick = Long.parseLong(game.last("SCREENSHOT").getFields().get("requestTick"));
        game.ticks(5);
        LogRecord saved = game.last("SCREENSHOT");
        assertEquals("SERVER", saved.getFields().get("side"));
        assertEquals("saved", saved.getFields().get("action"));
        File file = new File(game.host.gameDir, "screenshots/shot-" + tick + ".png");
        // The record's file path is relative to the game directory.
        assertEquals("screenshots/" + file.getName(), saved.getFields().get("file"));
        assertTrue(file.isFile());
    }

    @Test
    void refusalsForDisallowedClientConsoleWithoutForAndOpenScreen() throws Exception {
        // The config switches client actions off, so the chat command below is refused naming the
        // player.
        Game game = Game.start(false, dir -> write(new File(dir, "config/devtool/devtool.cfg"),
                "client {\n    B:allowActions=false\n}\n"));
        game.ticks(2);
        List<String> refused = game.chat("/devtool client use");
        assertTrue(refused.get(refused.size() - 1).contains("[DevToolkit] The client of Dev has not allowed toolkit actions."), refused.toString());
        // The console has no player of its own, so the step needs "for <player>" and the usage is
        // shown instead.
        List<String> console = game.console("devtool client use");
        assertTrue(console.get(console.size() - 1).contains("client for <player> <step>"), console.toString());

        // A second game with actions allowed, where Escape opens the pause menu so the use step is
        // refused with screenOpen.
        Game open = started();
        open.host.key("ESCAPE");
        open.ticks(1);
        Map<String, String> use = step(open, "use", 2);
        assertEquals("refused", use.get("result"));
        assertEquals("screenOpen", use.get("reason"));
    }
}
