/*
 * Exercises the server-side waits that a bundle run polls: RecordWait over toolkit log records,
 * LogLineWait over server log lines and client reports, and ChunkReadiness over loaded and
 * populated chunks. It also covers ServerSeenWait, which checks a player's reported and actual
 * slot, and TeleportHoldWait, which follows a send held back by DeferredSends. Each wait is polled
 * with an elapsed count, and its answer is flattened to a status plus reason or key plus detail.
 * describe fills an AWAIT record with what matched. Waits that tap shared state are closed with
 * ended(), and the log-line test checks that this leaves the tap disarmed.
 */
package com.veldemex.agenttesttoolkit.wait;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.bundle.BundleDefinition;
import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.RunOrigin;
import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogLineTap;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.TeleportPending;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.gen.ChunkProviderServer;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/** What each server-side wait answers when the run polls it. */
class ServerWaitsTest {

    /**
     * The UUID an offline-mode server gives the player named Dev, built the same way from
     * "OfflinePlayer:Dev", so it matches the test host's Dev player.
     */
    private static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));

    /**
     * Flattens a poll into one string: the status, then the reason or, without one, the key, then
     * the detail, all space-separated. For example: "FAILED devtool.client.serverMismatch slot=3
     * serverSlot=0".
     */
    private static String poll(WaitCondition wait, int elapsed) {
        WaitCondition.Poll poll = wait.poll(elapsed);
        String why = poll.getReason() != null ? poll.getReason() : poll.getKey();
        return poll.getStatus() + (why == null ? "" : " " + why) + (poll.getDetail() == null ? "" : " " + poll.getDetail());
    }

    /**
     * Lets a wait write what it matched into a fresh AWAIT record, whose fields the tests then
     * read.
     */
    private static LogRecord described(WaitCondition wait) {
        LogRecord record = LogRecord.of(EventType.AWAIT);
        wait.describe(record);
        return record;
    }

    @Test
    void recordWaitTakesOnlyALaterServerRecordCarryingEveryField() {
        // This record is written before the wait starts, so it must not count even though it
        // carries both fields.
        ToolkitLog.write(LogRecord.of(EventType.OPERATOR).add("action", "bound").add("name", "Dev"));
        // The supplier gives the tick stamped as matchedTick, 7 here.
        RecordWait wait = RecordWait.start("OPERATOR", Arrays.asList("action=bound", "name=Dev"), () -> 7L);
        assertEquals("PENDING", poll(wait, 1));
        // Three near misses: a client-side copy, a different action value and a different event
        // type; none satisfies the wait.
        ToolkitLog.write(LogRecord.of(EventType.OPERATOR).add("action", "bound").add("name", "Dev").add("side", "CLIENT"));
        ToolkitLog.write(LogRecord.of(EventType.OPERATOR).add("action", "unbound").add("name", "Dev"));
        ToolkitLog.write(LogRecord.of(EventType.SESSION).add("action", "bound").add("name", "Dev"));
        assertEquals("PENDING", poll(wait, 2));
        // Fields beyond the required pairs do not stop a match.
        ToolkitLog.write(LogRecord.of(EventType.OPERATOR).add("action", "bound").add("name", "Dev").add("x", "1"));
        assertEquals("SATISFIED", poll(wait, 3));
        assertEquals("7", described(wait).getFields().get("matchedTick"));
        wait.ended();

        // Empty field lists are allowed, as the SAVE wait below shows, so only the lower-case type
        // "operator" makes this throw.
        assertThrows(IllegalArgumentException.class, () -> RecordWait.start("operator", Collections.emptyList(), null));
        // Each pair needs a non-empty key, an '=' and a non-empty value, and a capitalised key is
        // refused too; all four forms throw.
        for (String pair : new String[] {"action", "=bound", "Action=bound", "action="}) {
            assertThrows(IllegalArgumentException.class,
                    () -> RecordWait.start("OPERATOR", Collections.singletonList(pair), null), pair);
        }
        // Naming one key twice also throws, even with different values.
        assertThrows(IllegalArgumentException.class,
                () -> RecordWait.start("OPERATOR", Arrays.asList("action=a", "action=b"), null));
    }

    @Test
    void logLineWaitTakesAForeignServerLineOrItsOwnPlayersReport() {
        // Watches server log output for a substring, stamping the match with tick 9 from the
        // supplier.
        LogLineWait server = LogLineWait.onServer("needle in", () -> 9L);
        // A line already carrying the [DevToolkit] prefix and a line from the toolkit's own logger
        // are both skipped, so the wait does not match toolkit output.
        LogManager.getLogger("Minecraft").info("[DevToolkit] a needle in the log");
        LogManager.getLogger(ToolkitLog.LOGGER_NAME).info("a needle in the log");
        assertEquals("PENDING", poll(server, 1));
        LogManager.getLogger("Minecraft").info("a needle in the log");
        assertEquals("SATISFIED", poll(server, 2));
        // matchedLine holds the whole line, not just the searched text.
        assertEquals("a needle in the log", described(server).getFields().get("matchedLine"));
        assertEquals("9", described(server).getFields().get("matchedTick"));
        server.ended();
        // Ending the wait leaves the log tap disarmed.
        assertFalse(LogLineTap.isArmed());

        // A client-side wait keyed by Dev's UUID and "t1".
        LogLineWait client = LogLineWait.onClient(DEV, "Dev", "t1", "needle", null);
        // A report from another player with the same key and text is ignored.
        LogLineWait.reported(UUID.randomUUID(), "t1", "needle", 3, 4);
        assertEquals("PENDING", poll(client, 1));
        // Dev's report containing the needle matches; its first number is kept as clientTick.
        LogLineWait.reported(DEV, "t1", "a needle", 3, 4);
        // Logging out after the report does not undo the match, so the next poll is still
        // SATISFIED.
        LogLineWait.loggedOut(DEV);
        assertEquals("SATISFIED", poll(client, 2));
        assertEquals("3", described(client).getFields().get("clientTick"));
        client.ended();
        // Ending the client wait stops watching "t1".
        assertFalse(LogLineWait.isWatching("t1"));
        LogLineWait left = LogLineWait.onClient(DEV, "Dev", "t2", "needle", null);
        // Logging out before any report cancels the wait with senderLost.
        LogLineWait.loggedOut(DEV);
        assertEquals("CANCELLED senderLost", poll(left, 1));
        left.ended();
    }

    @Test
    void chunkWaitNeedsTheRegionAndForPopulatedItsBorderLoadedWhileItsPlayerStays() throws Exception {
        MinecraftServer server = Game.start().host.server;
        ChunkProviderServer chunks = server.func_71218_a(0).func_72863_F();
        // Blocks 0 to 31 fall in chunks 0 and 1 on each axis, which are already loaded in the
        // started game, so the first poll is satisfied.
        assertEquals("SATISFIED", poll(new ChunkReadiness(server, ChunkRegion.ofBlocks(0, 0, 31, 31), 0, DEV), 0));

        // Blocks 400 to 415 are exactly chunk 25 on each axis (400 / 16 = 25, 415 >> 4 = 25),
        // which is not loaded yet.
        ChunkReadiness loaded = new ChunkReadiness(server, ChunkRegion.ofBlocks(400, 400, 415, 415), 0, null);
        ChunkReadiness populated = new ChunkReadiness(server, ChunkRegion.ofBlocks(400, 400, 415, 415), 0, null, true);
        assertEquals("PENDING", poll(loaded, 1));
        // The first missing chunk is named as "x,z".
        assertEquals("25,25", loaded.getFirstUnloaded());
        // Once the provider has 25,25, the plain wait is met. The populated one also needs its
        // neighbours 24,24, 24,25 and 25,24, named first-to-last as below.
        chunks.func_186025_d(25, 25);
        assertEquals("SATISFIED", poll(loaded, 2));
        assertEquals("PENDING", poll(populated, 2));
        assertEquals("24,24", populated.getPopulation().getFirstNotDecorated());
        chunks.func_186025_d(24, 24);
        chunks.func_186025_d(24, 25);
        chunks.func_186025_d(25, 24);
        assertEquals("SATISFIED", poll(populated, 3));

        ChunkRegion spawn = ChunkRegion.ofBlocks(0, 0, 0, 0);
        // A UUID the server does not know as a player cancels the wait with senderLost.
        assertEquals("CANCELLED senderLost", poll(new ChunkReadiness(server, spawn, 0, UUID.randomUUID()), 1));
        // Asking for dimension -1 while tied to Dev cancels the wait with dimensionChanged.
        assertEquals("CANCELLED dimensionChanged", poll(new ChunkReadiness(server, spawn, -1, DEV), 1));
        // Dimension 7 with no player cancels the wait with dimensionUnloaded.
        assertEquals("CANCELLED dimensionUnloaded", poll(new ChunkReadiness(server, spawn, 7, null), 1));
    }

    @Test
    void serverSeenWaitFollowsTheClientAnswerThenTheServersSlot() throws Exception {
        EntityPlayerMP dev = Game.start().host.player("Dev");
        // An empty bundle run started by Dev from chat gives ClientReports a run to file the step
        // under.
        BundleExecution run = new BundleExecution(BundleDefinition.parse("r", "{\"steps\": []}".getBytes(
                StandardCharsets.UTF_8)), new RunOrigin("Dev", RunOrigin.CHAT, 4), DEV, null, null, null, null);
        // Records that step s1 (select) was sent to Dev, so the later report for s1 has a step to
        // match.
        ClientReports.sent(run, DEV, "Dev", false, "s1", "select", 0, null, null);
        // Expects slot 3 on the server; the lookup gives Dev's entity, or null when the player is
        // gone.
        ServerSeenWait seen = ServerSeenWait.forSlot(DEV, "s1", 3, uuid -> dev);
        // With 5 passed here, a server mismatch after the client's done reads PENDING at elapsed 4
        // and fails at elapsed 5.
        seen.parked(5);
        // No client answer yet, so the wait stays pending.
        assertEquals("PENDING", poll(seen, 1));
        ClientReports.reported(DEV, "s1", "done", null, Collections.<String, String>emptyMap());
        // Setting this to 0 makes the server side disagree with the expected slot 3, as the
        // serverSlot=0 detail later shows.
        dev.field_71071_by.field_70461_c = 0;
        assertEquals("PENDING", poll(seen, 4));
        assertEquals("FAILED devtool.client.serverMismatch slot=3 serverSlot=0", poll(seen, 5));
        dev.field_71071_by.field_70461_c = 3;
        // Once the server holds slot 3, the wait passes even after an earlier failed poll.
        assertEquals("SATISFIED", poll(seen, 6));
        // A lookup that gives null means the player is gone, so the wait cancels with senderLost.
        assertEquals("CANCELLED senderLost", poll(ServerSeenWait.forSlot(DEV, "s1", 3, uuid -> null), 1));
    }

    @Test
    void teleportHoldWaitsWhileHeldThenFailsDropsOrHandsOver() {
        // A send callback that does nothing; the test watches only the hold's state.
        DeferredSends.Send send = new DeferredSends.Send() {
            public void send(int heldTicks) {
            }

            public void notSent(DeferredSends.Held held) {
            }

            public void dropped() {
            }
        };
        // A one-element array, so the probe's answer can be changed after the anonymous class
        // captures it.
        TeleportPending.State[] teleport = {TeleportPending.State.PENDING};
        // The player always counts as online, and the teleport state is read from the array on
        // each tick.
        DeferredSends.Probe probe = new DeferredSends.Probe() {
            public boolean online(UUID player) {
                return true;
            }

            public TeleportPending.State teleport(UUID player) {
                return teleport[0];
            }
        };
        // A hold with no follow-up wait stays pending while the send is held.
        TeleportHoldWait stuck = new TeleportHoldWait(DeferredSends.hold(DEV, true, send), null, "Dev", false, "look", 0);
        assertEquals("PENDING", poll(stuck, 1));
        // Ticking MAX_HOLD_TICKS times with the teleport still pending gives up the hold; the
        // failure detail shows the 40 ticks held.
        for (int tick = 0; tick < DeferredSends.MAX_HOLD_TICKS; tick++) {
            DeferredSends.tick(probe);
        }
        assertEquals("FAILED devtool.client.teleportPending heldForTeleport=40", poll(stuck, 40));

        DeferredSends.Held dropped = DeferredSends.hold(DEV, true, send);
        // A hold cancelled before it is sent makes its wait cancel with targetLost.
        DeferredSends.cancel(dropped);
        assertEquals("CANCELLED targetLost", poll(new TeleportHoldWait(dropped, null, "Dev", true, "look", 0), 1));

        // From here the teleport is over, so the next tick can release the send.
        teleport[0] = TeleportPending.State.NONE;
        // The follow-up wait is started before the hold, so it sees the SAVE record written later.
        RecordWait after = RecordWait.start("SAVE", Collections.<String>emptyList(), null);
        TeleportHoldWait released = new TeleportHoldWait(DeferredSends.hold(DEV, true, send), after, "Dev", false,
                "look", 0);
        // The tick releases the send, but the hold wait then follows the SAVE RecordWait and stays
        // pending until such a record appears.
        DeferredSends.tick(probe);
        assertEquals("PENDING", poll(released, 1));
        DeferredSends.tick(probe);
        assertEquals("PENDING", poll(released, 2));
        // Writing a SAVE record satisfies the follow-up wait, and with it the hold wait.
        ToolkitLog.write(LogRecord.of(EventType.SAVE));
        assertEquals("SATISFIED", poll(released, 3));
        released.ended();
    }
}
