/*
 * On every tenth END-phase server tick, it checks that a server, the inbox directory and a
 * readable opening exist, then walks the pending ids through take, refuse or the handler. take
 * claims a file and parses it; a failed claim of an id that is already claimed is a duplicate,
 * recorded once through a static set shared by all instances. Refusals get an INBOX record and a
 * result file. refuseLeftovers reuses take and refuse when the gate opens, so everything already
 * waiting is answered as refused.
 */
package com.veldemex.agenttesttoolkit.inbox;

import com.veldemex.agenttesttoolkit.command.InboxDispatch;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.InboxOpening;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Reads the server inbox on the server tick while the gate is open and not suspended: claims each
 * waiting request, refuses malformed and non-{@code devtool} lines and duplicate ids, and hands
 * the rest to its handler.
 */
public final class InboxPoller {

    /** Poll every half second. */
    static final int INTERVAL_TICKS = 10;

    /**
     * Only recorded, never answered, because the result file name belongs to the first request
     * with that id.
     */
    static final String REASON_DUPLICATE = "duplicateId";
    /**
     * Used for every leftover, even one that would also be malformed.
     */
    static final String REASON_BEFORE_OPEN = "placedBeforeOpen";

    /** Ids already recorded as duplicates, so each is recorded once. */
    private static final Set<String> REPORTED_DUPLICATES =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private final InboxRequestHandler handler;
    /**
     * Counts only END-phase ticks, because the phase check short-circuits before ++ticks.
     */
    private int ticks;

    /** The game's poller, answering through {@link InboxDispatch}. */
    public InboxPoller() {
        // The handler is fixed at construction; the package-private constructor lets tests supply
        // their own.
        this(new InboxDispatch());
    }

    InboxPoller(InboxRequestHandler handler) {
        this.handler = handler;
    }

    /** The server inbox, or null before the configuration is loaded. */
    public static File directory() {
        return InboxFiles.inboxDirectory(ToolkitConfigLoader.getConfigDirectory());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticks 1 to 9 return; the 10th resets the counter even when the checks below skip the
        // poll, so a closed inbox is checked again ten ticks later.
        if (event.phase != TickEvent.Phase.END || ++ticks < INTERVAL_TICKS) {
            return;
        }
        ticks = 0;
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        File directory = directory();
        if (server == null || directory == null || !readable(InboxGate.current())) {
            return;
        }
        World overworld = server.func_71218_a(0);
        poll(server, new InboxFiles(directory),
                RecordContext.snapshot(overworld));
    }

    /** Requests are read only while the inbox is open and its operator is not away. */
    private static boolean readable(InboxOpening opening) {
        return opening != null && !opening.isSuspended();
    }

    /** Claims and handles every waiting request, stopping when the gate closes or suspends. */
    void poll(MinecraftServer server, InboxFiles files, RecordContext.Snapshot context) {
        // pendingIds is evaluated once, so requests that arrive during the loop wait for the next
        // poll.
        for (String id : files.pendingIds()) {
            // A request may close the gate (operatorLeft) or a reconnect suspend it.
            if (!readable(InboxGate.current())) {
                return;
            }
            // Null means the claim failed, for example because the id was already claimed; nothing
            // is answered.
            InboxRequest request = take(files, id, context);
            if (request == null) {
                continue;
            }
            if (!request.isAccepted()) {
                // The reason comes from parse: malformed or notDevtool.
                refuse(files, request, request.getRefusal(), context);
                continue;
            }
            try {
                // The handler writes its own answer. Only RuntimeException is caught; if the
                // handler had already written an answer, the internalError answer replaces it.
                handler.handle(server, request, context);
            } catch (RuntimeException e) {
                // One broken request must not stop the inbox; it still gets an answer.
                ToolkitLog.error("Inbox request could not be handled", id + ": " + e);
                InboxResult.failed(request, "internalError").with("detail", e.toString())
                        .writeTo(files.getDirectory());
            }
        }
    }

    /**
     * Refuses every request already waiting when the inbox opens, so nothing written before it
     * runs. Returns how many were refused.
     */
    public static int refuseLeftovers(InboxFiles files, RecordContext.Snapshot context) {
        // The gate is not checked here, and every claimable id is refused; duplicates are only
        // recorded, not counted.
        int refused = 0;
        for (String id : files.pendingIds()) {
            InboxRequest request = take(files, id, context);
            if (request != null) {
                refuse(files, request, REASON_BEFORE_OPEN, context);
                refused++;
            }
        }
        return refused;
    }

    /** Claims and parses one request; null when it was not taken (a duplicate is recorded once). */
    private static InboxRequest take(InboxFiles files, String id, RecordContext.Snapshot context) {
        InboxFiles.Claim claim = files.claim(id);
        if (claim == null) {
            // The duplicate gets no answer file: that name belongs to the first request.
            if (files.isAlreadyClaimed(id) && REPORTED_DUPLICATES.add(id)) {
                // add returns false after the first report, so a repeated duplicate of the same id
                // is logged once while the class stays loaded. Parsing with null content leaves
                // verb and request null in the record.
                record(context, "refused", InboxRequest.parse(id, null), REASON_DUPLICATE);
            }
            return null;
        }
        // parse never throws, so a claimed file always yields a request, accepted or refused.
        return InboxRequest.parse(claim.getId(), claim.getContent());
    }

    private static void refuse(InboxFiles files, InboxRequest request, String reason,
            RecordContext.Snapshot context) {
        // The record is written before the answer; a failed write of the answer is only logged by
        // writeTo.
        record(context, "refused", request, reason);
        InboxResult.refused(request, reason).writeTo(files.getDirectory());
    }

    /**
     * Writes one {@code INBOX} record about a request.
     *
     * @param action {@code refused}, {@code failed} or {@code dispatched}
     * @param reason why it was refused or failed; null leaves the field out
     */
    public static void record(RecordContext.Snapshot context, String action, InboxRequest request,
            String reason) {
        // request must be non-null; its verb and line may be null and are passed on as they are.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.INBOX), context);
        SessionStamp.apply(record);
        record.add("action", action);
        record.add("id", request.getId());
        record.add("verb", request.getVerb());
        record.add("request", request.getCommandLine());
        if (reason != null) {
            record.add("reason", reason);
        }
        ToolkitLog.write(record);
    }
}
