/*
 * Runs the client lifecycle steps in one game: closing a screen, respawning after death,
 * reconnecting and quitting. Each step goes out as a server command and is confirmed from the
 * report the client sends back. The reconnect report comes only after the client has left and
 * rejoined, so the test polls the shared record list with real sleeps instead of a fixed tick
 * count. The final quit must stop the client.
 */
package com.veldemex.agenttesttoolkit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

/**
 * The lifecycle steps, in a class of their own: a reconnect leaves the server counting the client busy for a
 * while, which a later game in the same JVM would inherit.
 */
class ClientLifecycleTest {

    @Test
    void lifecycleClosesRespawnsReconnectsAndQuits() throws Exception {
        Game game = ClientStepsTest.started();
        ClientStepsTest.step(game, "inventory", 3);
        Map<String, String> close = ClientStepsTest.step(game, "close", 3);
        assertEquals("done", close.get("result"));
        // The close report names the inventory screen that was being closed.
        assertEquals("net.minecraft.client.gui.inventory.GuiInventory", close.get("screen"));
        game.console("kill Dev");
        game.ticks(1);
        Map<String, String> respawn = ClientStepsTest.step(game, "respawn", 25);
        assertEquals("net.minecraft.client.gui.GuiGameOver", respawn.get("screen"));
        // Health back at 20 on the server player shows the respawn happened; the report's screen
        // field holds the game-over screen.
        assertEquals(20F, game.host.player("Dev").func_110143_aJ());
        // Kept so that after reconnecting the test can check the server made a new player object.
        EntityPlayerMP before = game.host.player("Dev");
        assertEquals("left", ClientStepsTest.step(game, "reconnect", 2).get("result"));
        // Leaving waits a second of real time, then the client stays at the menu for 20 ticks.
        Map<String, String> reconnect = null;
        // Up to 200 rounds of one tick and 50 ms of sleep, about ten seconds, because leaving
        // waits on the wall clock as well as on ticks; if no report arrives, reconnect stays null
        // and the next line fails with a NullPointerException.
        for (int i = 0; i < 200 && reconnect == null; i++) {
            game.ticks(1);
            Thread.sleep(50);
            reconnect = returned(game);
        }
        assertEquals("done", reconnect.get("result"));
        assertEquals("false", reconnect.get("logout"));
        assertTrue(game.host.player("Dev") != before);
        assertEquals("left", ClientStepsTest.step(game, "quit", 3).get("result"));
        // Quitting does not stop the client at once, so the loop ticks and sleeps for up to 100
        // rounds until isRunning turns false.
        for (int i = 0; i < 100 && game.host.client.isRunning(); i++) {
            game.ticks(1);
            Thread.sleep(50);
        }
        assertFalse(game.host.client.isRunning());
    }

    /** The server's record of the client's reconnect report with result done, or null. */
    private static Map<String, String> returned(Game game) {
        // Iteration holds the list's lock so records the game adds meanwhile cannot disturb it;
        // the first matching record in list order is returned.
        synchronized (game.records) {
            for (LogRecord record : game.records) {
                Map<String, String> fields = record.getFields();
                if ("reported".equals(fields.get("action")) && "reconnect".equals(fields.get("step"))
                        && "done".equals(fields.get("result"))) {
                    return fields;
                }
            }
        }
        return null;
    }
}
