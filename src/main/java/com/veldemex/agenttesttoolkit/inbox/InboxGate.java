/*
 * Holds the one inbox opening in a volatile static field, changed only under the class lock and
 * read without it by the poller and the status checks. Chat commands and local joins create it
 * through start. close clears it, drops this operator's pending rejoin and deletes status.json. On
 * the event bus, a logout either suspends the opening with a deadline or closes it, a login marks
 * the operator returned, and each END server tick while suspended calls settle to resume or
 * expire. Every transition writes an INBOX record, and a suspend or resume also rewrites
 * status.json.
 */
package com.veldemex.agenttesttoolkit.inbox;

import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;
import com.veldemex.agenttesttoolkit.state.InboxOpening;
import com.veldemex.agenttesttoolkit.state.PendingRejoin;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.io.File;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Whether the inbox is open and for which player: requests run as that operator. The opening
 * ends when the operator closes it or leaves. A {@code client reconnect} of the operator only
 * suspends it: requests wait while they are away, and reading resumes once they are back and the
 * reconnect has settled, or the inbox closes with {@code operatorLeft} when they are not back
 * within {@code inbox.rejoinWindowSeconds}. Every change is an {@code INBOX} record.
 *
 * <p>An instance on the event bus follows the operator's logins, logouts and the deadline.</p>
 */
public final class InboxGate {

    /** What {@link #open} did. */
    public enum OpenResult {
        /** The inbox is now open for the player. */
        OPENED,
        /** It was already open for the same player. */
        ALREADY_OPEN,
        /** It is open for someone else; nothing changed. */
        OPEN_FOR_ANOTHER,
        /** The configuration switches the inbox off. */
        DISABLED
    }

    /** What a suspended opening needs at a given moment. */
    enum Suspension {
        /** Not suspended. */
        NONE,
        /** Still away, or back while the reconnect is settling. */
        WAIT,
        /** Back and settled: reading goes on. */
        RESUME,
        /** Not back in time: the inbox closes. */
        EXPIRE
    }

    /**
     * Shared by loggedOut and settle: written when a logout does not qualify as a reconnect, or
     * when a suspended operator misses the deadline.
     */
    static final String REASON_OPERATOR_LEFT = "operatorLeft";

    /** Null while closed. */
    private static volatile InboxOpening current;

    /** The current opening, or null while the inbox is closed. */
    public static InboxOpening current() {
        // Read without the lock; the volatile field gives the latest assignment made by any
        // thread.
        return current;
    }

    public static boolean isOpen() {
        // A suspended opening still counts as open here; the poller checks isSuspended separately
        // before reading requests.
        return current != null;
    }

    /** Whether {@code uuid} is the player the inbox is open for. */
    public static boolean isOperator(UUID uuid) {
        // Copying to a local makes the null check and the UUID comparison see the same opening,
        // even if another thread closes it in between.
        InboxOpening opening = current;
        return opening != null && opening.getOperatorUuid().equals(uuid);
    }

    /** Opens the inbox for a player who asked in chat. */
    public static synchronized OpenResult open(boolean enabled, UUID uuid, String name,
            RecordContext.Snapshot context) {
        // The disabled refusal is recorded even while the inbox is already open for someone.
        if (!enabled) {
            recordRefusal(context, uuid, name, "disabled");
            return OpenResult.DISABLED;
        }
        InboxOpening opening = current;
        if (opening != null) {
            // Same player again: no record is written and the opening stays as it is, suspension
            // included.
            if (opening.getOperatorUuid().equals(uuid)) {
                return OpenResult.ALREADY_OPEN;
            }
            recordRefusal(context, uuid, name, "openForAnother",
                    "operator", opening.getOperatorName());
            return OpenResult.OPEN_FOR_ANOTHER;
        }
        // The method holds the class lock, so two simultaneous opens cannot both see current as
        // null and both call start.
        start(uuid, name, "command", context);
        return OpenResult.OPENED;
    }

    /**
     * Opens the inbox for the local player as they join, refuses the requests already waiting and
     * writes the status, as {@code /devtool inbox open} does. Nothing happens while it is open.
     */
    public static void openAtLocalJoin(UUID uuid, String name, String worldFolder,
            RecordContext.Snapshot context) {
        // Only the null check and start run under the lock; the file work below runs after it is
        // released.
        synchronized (InboxGate.class) {
            if (current != null) {
                return;
            }
            start(uuid, name, "localJoin", context);
        }
        // Leftovers are refused before status.json is written, so requests already waiting are
        // answered as refused before an agent can see the inbox as open.
        InboxFiles files = new InboxFiles(InboxPoller.directory());
        files.ensureDirectory();
        InboxPoller.refuseLeftovers(files, context);
        // current is read again here; InboxStatus.write does nothing if the opening was closed in
        // the meantime.
        InboxStatus.write(files.getDirectory(), current, worldFolder);
    }

    private static void start(UUID uuid, String name, String trigger,
            RecordContext.Snapshot context) {
        // Callers must hold the class lock: open is synchronized and openAtLocalJoin calls this
        // inside its synchronized block. overworld stays null when there is no server instance.
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        World overworld = server == null ? null : server.func_71218_a(0);
        current = new InboxOpening(uuid, name,
                RecordContext.worldTick(overworld),
                System.currentTimeMillis(), ToolkitState.getCurrentWorldKey());
        // trigger is "command" from open or "localJoin" from openAtLocalJoin.
        record(context, "opened", uuid, name, null, "trigger", trigger);
    }

    /**
     * Closes the inbox and removes its status file.
     *
     * @return whether it was open
     */
    public static synchronized boolean close(String reason, RecordContext.Snapshot context) {
        InboxOpening opening = current;
        if (opening == null) {
            return false;
        }
        // Cleared first, so a poll in progress stops at its next readable check.
        current = null;
        PendingRejoin pending = ToolkitState.getPendingRejoin();
        // Only a pending rejoin belonging to this operator is dropped; one for another player is
        // kept.
        if (pending != null && opening.getOperatorUuid().equals(pending.getPlayer())) {
            ToolkitState.clearPendingRejoin();
        }
        InboxStatus.remove(InboxPoller.directory());
        record(context, "closed", opening.getOperatorUuid(), opening.getOperatorName(), reason);
        return true;
    }

    /**
     * Closes the inbox as the server stops. A single-player world stopped by its operator's
     * {@code client reconnect} keeps the suspended opening: it resumes when they are back.
     */
    public static void serverStopping() {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        InboxOpening opening = current;
        // Keeps the opening only when a server exists, the server check passes, and the operator
        // is suspended and has not yet returned; a returned or unsuspended opening is closed with
        // serverStop. The check reads current without the lock, and close re-reads it under the
        // lock and returns false if it is already closed.
        if (server != null && !server.func_71262_S() && opening != null && opening.isSuspended()
                && opening.getReturnedAtMillis() == 0L) {
            return;
        }
        close("serverStop", RecordContext.Snapshot.NONE);
    }

    /**
     * Records that the inbox was not opened for a player.
     *
     * @param fields further key/value pairs for the record
     */
    public static void recordRefusal(RecordContext.Snapshot context, UUID uuid, String name,
            String reason, String... fields) {
        // fields are alternating keys and values, passed on to record as they are.
        record(context, "refused", uuid, name, reason, fields);
    }

    // ---- the operator away and back ----

    /**
     * Whether the operator's logout is the leave of a {@code client reconnect} asked within the
     * window, which suspends the inbox instead of closing it.
     */
    static boolean suspendsOnLogout(UUID operator, PendingRejoin pending, long nowMillis,
            long windowMillis) {
        // The window is inclusive: asked at 1000 with a 30000 ms window, a logout at 31000
        // suspends, while one at 31001 closes.
        return pending != null && operator.equals(pending.getPlayer())
                && nowMillis - pending.getAskedAtMillis() <= windowMillis;
    }

    /**
     * What {@code opening} needs now; {@code busy} is whether the returned operator's reconnect
     * has not settled yet.
     */
    static Suspension suspension(InboxOpening opening, long nowMillis, boolean busy) {
        // A returned operator is never expired, even after the deadline passes; only busy decides
        // between WAIT and RESUME.
        if (opening == null || !opening.isSuspended()) {
            return Suspension.NONE;
        }
        if (opening.getReturnedAtMillis() > 0L) {
            return busy ? Suspension.WAIT : Suspension.RESUME;
        }
        // Strictly greater: a tick landing exactly on the deadline still waits.
        return nowMillis > opening.getSuspendedUntilMillis() ? Suspension.EXPIRE : Suspension.WAIT;
    }

    /** The operator logged out: suspend for a reconnect, otherwise close. */
    static void loggedOut(UUID uuid, RecordContext.Snapshot context, long nowMillis,
            long windowMillis) {
        synchronized (InboxGate.class) {
            InboxOpening opening = current;
            // Logouts of other players, or while the inbox is closed, change nothing.
            if (opening == null || !opening.getOperatorUuid().equals(uuid)) {
                return;
            }
            PendingRejoin pending = ToolkitState.getPendingRejoin();
            if (suspendsOnLogout(uuid, pending, nowMillis, windowMillis)) {
                // Suspending again after a return starts a new wait.
                current = opening.suspendedUntil(nowMillis + windowMillis);
                // The pending rejoin is marked as leaving at the logout time; settle later uses
                // that time for awayMillis. Example: a logout at 50000 with a 30000 ms window
                // suspends until 80000.
                ToolkitState.setPendingRejoin(pending.leaving(nowMillis));
                record(context, "suspended", uuid, opening.getOperatorName(), "reconnect",
                        "untilMillis", Long.toString(current.getSuspendedUntilMillis()));
                // status.json now shows listening false together with suspendedUntilMillis.
                rewriteStatus();
                return;
            }
        }
        // Reached when suspendsOnLogout is false: there is no pending rejoin, it belongs to
        // another player, or it was asked outside the window.
        close(REASON_OPERATOR_LEFT, context);
    }

    /** A player logged in: the operator's return is noted, and a new name taken over. */
    static synchronized void loggedIn(UUID uuid, String name, RecordContext.Snapshot context,
            long nowMillis) {
        InboxOpening opening = current;
        if (opening == null || !opening.getOperatorUuid().equals(uuid)) {
            return;
        }
        // A new name is stored even when the opening is not suspended.
        if (name != null && !name.equals(opening.getOperatorName())) {
            opening = opening.renamed(name);
        }
        // A return is noted only once and only up to the deadline. Example: with a deadline of
        // 80000, a login at 80001 leaves returnedAtMillis at 0, so the next tick sees nowMillis
        // past the deadline and EXPIRE closes the inbox.
        if (opening.isSuspended() && opening.getReturnedAtMillis() == 0L
                && nowMillis <= opening.getSuspendedUntilMillis()) {
            opening = opening.returnedAt(nowMillis);
            record(context, "returned", uuid, opening.getOperatorName(), null);
        }
        current = opening;
    }

    /** Resumes or closes a suspended opening when it is time. */
    static void settle(long nowMillis, boolean busy, RecordContext.Snapshot context) {
        synchronized (InboxGate.class) {
            InboxOpening opening = current;
            Suspension next = suspension(opening, nowMillis, busy);
            if (next == Suspension.RESUME) {
                // The pending rejoin is cleared whether or not it belongs to the operator.
                // awayMillis uses the opening before it was resumed: left at 50000 and returned at
                // 62000 gives 12000, and it is null when no pending rejoin is marked as leaving.
                current = opening.resumed();
                PendingRejoin pending = ToolkitState.getPendingRejoin();
                ToolkitState.clearPendingRejoin();
                record(context, "resumed", opening.getOperatorUuid(), opening.getOperatorName(),
                        null, "awayMillis", pending == null || !pending.isLeaving() ? null
                                : Long.toString(opening.getReturnedAtMillis()
                                        - pending.getLeftAtMillis()));
                rewriteStatus();
                return;
            }
            if (next != Suspension.EXPIRE) {
                return;
            }
        }
        // EXPIRE leaves the locked block first; close then takes the lock itself.
        close(REASON_OPERATOR_LEFT, context);
    }

    private static long windowMillis() {
        // Seconds from the configuration become milliseconds; the 1000L makes the product long.
        // The value is read again at every call, so a configuration change applies to the next
        // logout or tick.
        return ToolkitConfigLoader.get().getInboxRejoinWindowSeconds() * 1000L;
    }

    private static void rewriteStatus() {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        // The world folder comes from the server instance, or is null when there is none.
        InboxStatus.write(InboxPoller.directory(), current,
                server == null ? null : server.func_71270_I());
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        EntityPlayer player = event.player;
        // Events without a player or world, and those whose world has field_72995_K set, are
        // ignored.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        // The player's current name is passed, so loggedIn can take over a rename.
        loggedIn(player.func_110124_au(), player.func_70005_c_(),
                RecordContext.snapshot(player), System.currentTimeMillis());
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        EntityPlayer player = event.player;
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        // The logout record's context is taken from the player's world, not from the player as at
        // login.
        loggedOut(player.func_110124_au(), RecordContext.snapshot(player.field_70170_p),
                System.currentTimeMillis(), windowMillis());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        InboxOpening opening = current;
        // Only the END phase of a suspended opening does any work; otherwise a tick costs one
        // volatile read.
        if (event.phase != TickEvent.Phase.END || opening == null || !opening.isSuspended()) {
            return;
        }
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        // busy is asked of ClientCapabilities only when the operator is found online; otherwise it
        // is false.
        EntityPlayerMP player = server == null || server.func_184103_al() == null ? null
                : server.func_184103_al().func_177451_a(opening.getOperatorUuid());
        World overworld = server == null ? null : server.func_71218_a(0);
        settle(System.currentTimeMillis(),
                player != null && ClientCapabilities.isBusy(player, windowMillis()),
                RecordContext.snapshot(overworld));
    }

    private static void record(RecordContext.Snapshot context, String action, UUID uuid,
            String name, String reason, String... fields) {
        // The record is stamped with the context first, then with the session. The pair loop stops
        // at i + 1 < length, so an unpaired last key is dropped: three fields write only the first
        // pair.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.INBOX), context);
        SessionStamp.apply(record);
        record.add("action", action);
        record.add("player", name);
        record.add("uuid", uuid == null ? null : uuid.toString());
        if (reason != null) {
            record.add("reason", reason);
        }
        for (int i = 0; i + 1 < fields.length; i += 2) {
            record.add(fields[i], fields[i + 1]);
        }
        ToolkitLog.write(record);
    }

    /** Forgets the opening without a record; for tests. */
    static void resetForTesting() {
        // Neither the status file nor the pending rejoin is touched.
        current = null;
    }
}
