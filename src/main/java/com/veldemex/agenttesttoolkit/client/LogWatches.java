package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogLineTap;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.LogWatchReport;
import com.veldemex.agenttesttoolkit.net.LogWatchRequest;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/**
 * Arms {@link LogLineTap} watches from server requests, settles each one on a
 * match, a timeout or a disconnect, answers the server and writes the record.
 * Evaluation happens on the client tick.
 */
public final class LogWatches implements ToolkitChannel.LogWatchReceiver {

    /** Longest matched line the record keeps. */
    static final int RECORD_LINE = 200;

    /** Where the report for a satisfied watch is sent. */
    interface Answer {
        void send(LogWatchReport report);
    }

    /**
     * State for one armed token until it is ended.
     */
    private static final class Armed {
        final LogWatchRequest request;
        final LogLineTap.Watch watch;
        /** Counts down to the deadline; decremented only on ticks with no match. */
        int ticksLeft;

        Armed(LogWatchRequest request, LogLineTap.Watch watch) {
            this.request = request;
            this.watch = watch;
            // The deadline counts only unmatched ticks: with 3, the third tick without a match
            // times out; 0 or less times out on the first.
            this.ticksLeft = request.getDeadlineTicks();
        }
    }

    /**
     * Entries are removed while tick and endAll iterate; this map's iterators tolerate that
     * without ConcurrentModificationException.
     */
    private final Map<String, Armed> armed = new ConcurrentHashMap<String, Armed>();
    private final ClientActionExecutor executor;

    public LogWatches(ClientActionExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void receive(LogWatchRequest request) {
        // A token that is already armed is ignored.
        if (armed.containsKey(request.getToken())) {
            return;
        }
        LogLineTap.Watch watch = LogLineTap.watch(request.getText());
        // A request whose text gives no watch is dropped with no answer and no record.
        if (watch == null) {
            return;
        }
        armed.put(request.getToken(), new Armed(request, watch));
    }

    /**
     * One client tick of evaluation.
     *
     * @param clientTick world age, for the answer and the record; -1 outside a world
     */
    void tick(long clientTick, Answer answer, boolean serverReads) {
        // Re-scan only when something is armed.
        if (!armed.isEmpty()) {
            LogLineTap.refresh();
        }
        for (Map.Entry<String, Armed> entry : armed.entrySet()) {
            Armed a = entry.getValue();
            LogLineTap.Line line = a.watch.match();
            if (line != null) {
                // Settle the watch first; only the call that ends it records and answers.
                if (end(entry.getKey())) {
                    record(a.request, "satisfied", line.getText(), clientTick);
                    // The record is written either way; only the report depends on the server
                    // reading it.
                    if (serverReads) {
                        answer.send(new LogWatchReport(
                                a.request.getToken(), line.getText(), clientTick));
                    }
                }
                continue;
            }
            // A timeout writes a record but sends no report.
            if (--a.ticksLeft <= 0 && end(entry.getKey())) {
                record(a.request, "timedOut", null, clientTick);
            }
        }
    }

    /** Cancels every watch without an answer; called when the connection ends. */
    void endAll() {
        for (Map.Entry<String, Armed> entry : armed.entrySet()) {
            if (end(entry.getKey())) {
                // -1 leaves clientTick out of the record.
                record(entry.getValue().request, "cancelled", null, -1L);
            }
        }
    }

    int armedCount() {
        return armed.size();
    }

    /**
     * Returns true only for the one call that removes the token, so a watch is recorded at most
     * once; its tap watch is ended too.
     */
    private boolean end(String token) {
        Armed a = armed.remove(token);
        if (a == null) {
            return false;
        }
        LogLineTap.end(a.watch);
        return true;
    }

    private static void record(LogWatchRequest request, String outcome, String line, long clientTick) {
        LogRecord r = LogRecord.of(EventType.AWAIT)
                .add("side", "CLIENT")
                .add("condition", "log")
                .add("source", "client")
                .add("outcome", outcome)
                .add("waitedFor", request.getText());
        if (line != null) {
            // Lines longer than RECORD_LINE keep their first 200 characters.
            r.add("matchedLine", line.length() <= RECORD_LINE
                    ? line : line.substring(0, RECORD_LINE));
        }
        if (clientTick >= 0) {
            r.add("clientTick", clientTick);
        }
        ToolkitLog.write(r);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and nothing is read from the client while no watch is armed.
        if (event.phase != TickEvent.Phase.END || armed.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        long clientTick = mc.field_71441_e == null ? -1 : mc.field_71441_e.func_82737_E();
        // Reports go out only when the connected server said at least VERSION_1_11_0; without an
        // executor they never do.
        tick(clientTick, new Answer() {
            @Override
            public void send(LogWatchReport report) {
                ToolkitChannel.sendToServer(report);
            }
        }, executor != null
                && ToolkitChannel.saidAtLeast(executor.connectedServerVersion(), ToolkitChannel.VERSION_1_11_0));
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        endAll();
    }
}
