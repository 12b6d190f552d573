package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogLineTap;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.net.LogWatchReport;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * A wait on one log line, logged either on the server or on a player's client.
 *
 * A server line is watched through {@link LogLineTap}. A client line is
 * reported back by the player's client under a token, and the wait is
 * satisfied by that report.
 */
public final class LogLineWait implements WaitCondition {

    /**
     * Kind reported for every wait built here, whether on the server or a client.
     */
    public static final String KIND = "log";

    /** The line was logged where the server logs. */
    public static final String SOURCE_SERVER = "server";
    /** The line was logged where the player's client logs. */
    public static final String SOURCE_CLIENT = "client";

    /** How much of a matched line is written to the record. */
    public static final int RECORD_LINE = 200;

    /** Client waits in flight, by reply token. */
    private static final Map<String, ClientWatch> CLIENT_WATCHES = new ConcurrentHashMap<String, ClientWatch>();

    /** The server side of one client wait, filled when the client reports. */
    private static final class ClientWatch {
        /**
         * Only a report from this player may answer the wait.
         */
        final UUID player;
        /**
         * Stays null until the first report. Once set, it is never cleared.
         */
        volatile String line;
        volatile long clientTick = -1;
        volatile long serverTick = -1;
        volatile boolean playerLeft;

        ClientWatch(UUID player) {
            this.player = player;
        }
    }

    private final String source;
    private final String text;
    private final LongSupplier serverTick;

    // A server line is read off the tap's watch.
    private LogLineTap.Watch watch;
    // A client line comes back by reply, keyed by this token.
    private final String token;
    /**
     * The factories set exactly one of watch and clientWatch.
     */
    private final ClientWatch clientWatch;

    // The player waited on, for the record; null for a server line.
    private final String playerName;
    /**
     * Once set, the wait answers satisfied on every later poll.
     */
    private String matchedLine;
    private long matchedTick = -1;
    private long matchedClientTick = -1;

    private LogLineWait(String source, String text, LongSupplier serverTick,
                        LogLineTap.Watch watch, String token, ClientWatch clientWatch,
                        String playerName) {
        this.source = source;
        this.text = text;
        this.serverTick = serverTick;
        this.watch = watch;
        this.token = token;
        this.clientWatch = clientWatch;
        this.playerName = playerName;
    }

    /**
     * Starts a wait on a server line, or returns null when
     * {@link LogLineTap#watch} gives no watch.
     */
    public static LogLineWait onServer(String text, LongSupplier serverTick) {
        // A wait may be null here, so callers must handle null.
        LogLineTap.Watch watch = LogLineTap.watch(text);
        return watch == null ? null
                : new LogLineWait(SOURCE_SERVER, text, serverTick, watch, null, null, null);
    }

    /** Starts a wait on one client line, answered under {@code token}. */
    public static LogLineWait onClient(UUID player, String playerName, String token,
                                       String text, LongSupplier serverTick) {
        ClientWatch watch = new ClientWatch(player);
        // The wait is registered before it is returned. A report that arrives before the first
        // poll is still kept.
        CLIENT_WATCHES.put(token, watch);
        return new LogLineWait(SOURCE_CLIENT, text, serverTick, null, token, watch, playerName);
    }

    /**
     * A player's client reported its line. Ignored for an unknown token or a
     * token of another player, and a second report for a wait already
     * answered changes nothing: the wait resolves on its first reply.
     */
    public static void reported(UUID player, String token, String line,
                                long clientTick, long serverTick) {
        ClientWatch watch = token == null ? null : CLIENT_WATCHES.get(token);
        // Reports after the first are dropped here, so the ticks of the first reply are never
        // overwritten.
        if (watch == null || !watch.player.equals(player) || watch.line != null) {
            return;
        }
        // The line is filled last: a non-null line marks the reply as arrived.
        watch.clientTick = clientTick;
        watch.serverTick = serverTick;
        // A null line is stored as empty so that it still counts as an answer.
        watch.line = line == null ? "" : line;
    }

    /**
     * The player left, so a reply is never coming: their waits resolve to
     * cancelled.
     */
    public static void loggedOut(UUID player) {
        // Every wait in flight is walked. ConcurrentHashMap iteration does not fail while other
        // threads add or remove tokens.
        for (ClientWatch watch : CLIENT_WATCHES.values()) {
            if (watch.player.equals(player)) {
                watch.playerLeft = true;
            }
        }
    }

    /**
     * True from onClient until ended removes the token.
     */
    static boolean isWatching(String token) {
        return CLIENT_WATCHES.containsKey(token);
    }

    @Override
    public Poll poll(int elapsedTicks) {
        // A matched wait stays satisfied without reading the tap or the client reply again.
        if (matchedLine != null) {
            return Poll.satisfied();
        }
        if (watch != null) {
            LogLineTap.refresh();
            LogLineTap.Line line = watch.match();
            if (line == null) {
                return Poll.pending();
            }
            matchedLine = line.getText();
            // This is the tick of the poll that saw the line, not the tick the line was logged at.
            // It is -1 without a tick supplier, and describe then omits it.
            matchedTick = serverTick == null ? -1 : serverTick.getAsLong();
            return Poll.satisfied();
        }
        // line==null means the client has not answered yet; an empty line
        // is still an answer.
        if (clientWatch.line != null) {
            matchedLine = clientWatch.line;
            matchedTick = clientWatch.serverTick;
            matchedClientTick = clientWatch.clientTick;
            return Poll.satisfied();
        }
        // A reply checked first still wins over a player who left after answering.
        if (clientWatch.playerLeft) {
            return Poll.cancelled("senderLost");
        }
        return Poll.pending();
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public void ended() {
        // The watch is dropped after ending, so a second ended() leaves the tap alone.
        if (watch != null) {
            LogLineTap.end(watch);
            watch = null;
        }
        if (token != null) {
            // Removing the token makes later reports for it no-ops.
            CLIENT_WATCHES.remove(token);
        }
    }

    @Override
    public String subject() {
        return "waitedFor=" + text;
    }

    @Override
    public void describe(LogRecord record) {
        record.add("source", source);
        record.add("player", playerName);
        record.add("waitedFor", text);
        if (matchedLine != null) {
            record.add("matchedLine", matchedLine.length() <= RECORD_LINE
                    ? matchedLine : matchedLine.substring(0, RECORD_LINE));
            // Ticks are written only when known.
            if (matchedTick >= 0) {
                record.add("matchedTick", matchedTick);
            }
            if (matchedClientTick >= 0) {
                record.add("clientTick", matchedClientTick);
            }
        }
    }

    /** The receiver a log-watch report arrives through; installs nothing. */
    public static ToolkitChannel.LogWatchReportReceiver receiver() {
        return new ToolkitChannel.LogWatchReportReceiver() {
            @Override
            public void receive(EntityPlayerMP sender, LogWatchReport report) {
                // The server tick is read as the report arrives. It is -1 when the sender's
                // field_70170_p is null.
                reported(sender.func_110124_au(), report.getToken(), report.getLine(),
                        report.getClientTick(),
                        sender.field_70170_p == null ? -1 : sender.field_70170_p.func_82737_E());
            }
        };
    }

    /** Settles a player's client waits when they log out of the server. */
    public static final class LogoutListener {

        @SubscribeEvent
        public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            EntityPlayer player = event.player;
            // Only an event whose player has a non-null field_70170_p with field_72995_K unset
            // settles waits.
            if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
                return;
            }
            loggedOut(player.func_110124_au());
        }
    }
}
