/*
 * Drives /devtool baubles through a started game as chat and console commands, reading the printed
 * lines, the last BAUBLES record and the bauble handler directly. It covers equipping into a slot
 * that accepts the item, refusal by slot type and by range, clearing with a count, and the message
 * when the mod is absent.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import baubles.api.BaublesApi;

import com.veldemex.agenttesttoolkit.Game;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** {@code /devtool baubles}, through the launcher with the stand-in Baubles mod (or without it). */
class BaublesSubCommandTest {

    @Test
    void setEquipsAcceptedBaubleAndRefusesRejectedOrOutOfRange() throws Exception {
        Game game = Game.start();
        // Slot 1 accepts a ring and the record names its slot type. Slot 0 is an amulet slot, so
        // the same ring is refused there with outcome rejected.
        List<String> set = game.chat("/devtool baubles set 1 baubles:ring");
        assertTrue(set.contains("[Dev] Dev put on baubles:ring."), set.toString());
        Map<String, String> record = game.last("BAUBLES").getFields();
        assertEquals("set", record.get("outcome"));
        assertEquals("ring", record.get("slotType"));

        List<String> rejected = game.chat("/devtool baubles set 0 baubles:ring");
        assertTrue(rejected.contains("[Dev] [DevToolkit] Baubles does not accept baubles:ring in amulet slot 0."), rejected.toString());
        assertEquals("rejected", game.last("BAUBLES").getFields().get("outcome"));

        List<String> outOfRange = game.chat("/devtool baubles set 5 baubles:trinket_charm");
        // Slot 5 fails the game's number check, which reports 5 against a highest allowed slot of
        // 4.
        assertTrue(outOfRange.contains("[Dev] commands.generic.num.tooBig: 5, 4"), outOfRange.toString());
        // After both refusals, slot 0 is checked through the handler with func_190926_b.
        assertTrue(BaublesApi.getBaublesHandler(game.host.player("Dev")).getStackInSlot(0).func_190926_b());
    }

    @Test
    void clearEmptiesSlotsAndCountsThem() throws Exception {
        Game game = Game.start();
        game.chat("/devtool baubles set 0 baubles:amulet");
        game.chat("/devtool baubles set 4 baubles:trinket_charm");
        // The console form names the player explicitly. The number of cleared slots, 2 here, is
        // both printed and recorded in the cleared field.
        List<String> cleared = game.console("devtool baubles clear all Dev");
        assertTrue(cleared.contains("[Dev] Dev took off baubles:amulet."), cleared.toString());
        assertTrue(cleared.contains("[DevToolkit] Bauble slots cleared: 2."), cleared.toString());
        assertEquals("2", game.last("BAUBLES").getFields().get("cleared"));
        assertTrue(BaublesApi.getBaublesHandler(game.host.player("Dev")).getStackInSlot(4).func_190926_b());
    }

    @Test
    void withoutBaublesEveryFormIsAbsent() throws Exception {
        // Starts the game without Baubles. The command then answers every form with one message
        // saying the mod is needed.
        Game game = Game.start(false, false, null);
        List<String> lines = game.chat("/devtool baubles clear all");
        assertTrue(lines.contains("[Dev] [DevToolkit] devtool baubles needs the Baubles mod, which is not installed."), lines.toString());
    }
}
