package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.inbox.HideSet;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ScreenshotReport;
import com.veldemex.agenttesttoolkit.net.ScreenshotRequest;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Takes screenshots requested by the server, after a step, or locally, once the requested delay
 * in client ticks has passed.  Hiding chat, the GUI or toasts for the captured frame goes through
 * {@link FrameHide} and {@link ToastHide}.  It is also a {@link ToolkitChannel.ClientReceiver}.
 */
public final class ScreenshotTaker implements ToolkitChannel.ClientReceiver {

    /** Requests allowed to wait at once; anything beyond is refused with {@code queueFull}. */
    static final int MAX_WAITING = 8;

    /** A request with its local callback, whether it reports to the server, and ticks left. */
    private static final class Pending {
        /**
         * remaining starts at the request's delay; at 0 or below the request is due.
         */
        final ScreenshotRequest request;
        final Taken local;
        final boolean reported;
        int remaining;
        Pending(final ScreenshotRequest request, final Taken local, final boolean reported) {
            this.request = request;
            this.local = local;
            this.reported = reported;
            this.remaining = request.getDelayTicks();
        }
    }

    public interface Taken {
        /** Outcome of a local {@code screenshot} request. */
        void taken(boolean saved, String file, String reason);
    }

    private final ClientActionExecutor executor;
    private final ChatHistory history;

    /** Filled from other threads, drained by the client tick. */
    private final ConcurrentLinkedQueue<Pending> incoming =
            new ConcurrentLinkedQueue<>();

    /** Requests waiting for their delay. Main thread only. */
    private final List<Pending> pending = new ArrayList<>();
    /** What the armed frame hides, and the toasts hidden for it. */
    private final FrameHide frame = new FrameHide();
    private final ToastHide toasts = new ToastHide();
    /** The request the frame is armed for; {@code null} once consumed or cancelled. */
    private Pending armedFor;
    /** Whether hiding toasts succeeded for the armed frame. */
    private boolean toastsHidden;

    public ScreenshotTaker(final ClientActionExecutor executor, final ChatHistory history) {
        this.executor = executor;
        this.history = history;
    }

    @Override
    public void receive(final ScreenshotRequest request) {
        this.incoming.add(new Pending(request, null, true));
    }

    /** Capture after a step; the outcome is only logged. */
    public void takeAfterStep(final ScreenshotRequest request) {
        this.incoming.add(new Pending(request, null, false));
    }

    /**
     * Capture on this client and report the file or refusal to {@code localReceiver}.  Local outcomes
     * return through this callback.
     */
    public void takeLocal(final ScreenshotRequest request, final Taken localReceiver) {
        this.incoming.add(new Pending(request, localReceiver, false));
    }

    /** Counts down waiting requests and takes in new ones. */
    @SubscribeEvent
    public void onClientTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Not in a world: fail the requests that have no local callback.
        if (Minecraft.func_71410_x().field_71441_e == null) {
            // Only requests already pending are checked; ones still in incoming are moved in below
            // and checked on a later tick.
            final Iterator<Pending> it = this.pending.iterator();
            while (it.hasNext()) {
                final Pending p = it.next();
                if (p.local == null) {
                    it.remove();
                    this.failed(p, "disconnected");
                }
            }
        }
        // The countdown runs before new arrivals are admitted. A delay of 2 that arrives on tick N
        // is at 1 after tick N+1 and due after tick N+2.
        for (final Pending p : this.pending) {
            if (p.remaining > 0) --p.remaining;
        }
        Pending arrived;
        while ((arrived = this.incoming.poll()) != null) {
            // The cap counts only waiting requests: with 8 pending, the next arrival is failed
            // with "queueFull".
            if (this.pending.size() >= MAX_WAITING) {
                // Refuse with a logged failure rather than drop silently.
                this.failed(arrived, "queueFull");
                continue;
            }
            this.pending.add(arrived);
        }
    }

    /** Arms hiding at the start of the frame and captures at its end. */
    @SubscribeEvent
    public void onRenderTick(final TickEvent.RenderTickEvent event) {
        // Hiding is set up at frame start, so the whole frame is drawn hidden before capture at
        // its end.
        if (event.phase == TickEvent.Phase.START) {
            this.armFrame();
            return;
        }
        if (this.pending.isEmpty() && !this.frame.isArmed()) return;
        // Capture the request the frame was armed for, else the first one due.
        final Pending due = this.armedFor != null ? this.armedFor : this.firstDue();
        // This is read first, because disarming resets it.
        final boolean hidOk = this.toastsHidden;
        try {
            // The request may have left pending since the frame was armed; only one still there is
            // captured.
            if (due != null && this.pending.remove(due)) this.capture(due, hidOk);
        } finally {
            // Disarming runs even if the capture throws, so the GUI flag and toasts always come
            // back.
            this.disarmFrame();
        }
    }

    /** Hides the chat overlay while the armed frame hides chat or the chat {@link #history} is hidden. */
    @SubscribeEvent
    public void onChatOverlay(final RenderGameOverlayEvent.Chat event) {
        if (this.frame.cancelsChat() || this.history.isHidden()) {
            event.setCanceled(true);
        }
    }

    private Pending firstDue() {
        for (final Pending candidate : this.pending) {
            if (candidate.remaining <= 0) return candidate;
        }
        return null;
    }

    private void armFrame() {
        this.disarmFrame(); // undo any previous arming before re-arming
        final Pending due = this.firstDue();
        // With nothing to hide, armedFor stays null and frame end falls back to the first due
        // request.
        if (due == null || "".equals(due.request.getHide())) return;
        final Minecraft mc = Minecraft.func_71410_x();
        // arm is given the current GUI flag and returns the one to use; disarm later returns the
        // value to put back.
        mc.field_71474_y.field_74319_N = this.frame.arm(due.request.getHide(),
                mc.field_71474_y.field_74319_N);
        // Whether hiding the toasts worked is kept for the capture's log record.
        if (this.frame.hidesToasts()) this.toastsHidden = this.toasts.hide(mc);
        this.armedFor = due;
    }

    private void disarmFrame() {
        if (this.frame.isArmed()) {
            final Minecraft mc = Minecraft.func_71410_x();
            try {
                // Restore the toasts first; the GUI flag is restored even if that fails.
                this.toasts.restore();
            } finally {
                mc.field_71474_y.field_74319_N = this.frame.disarm(mc.field_71474_y.field_74319_N);
            }
        }
        // These are reset even when nothing was armed, so stale values never reach the next
        // capture.
        this.toastsHidden = false;
        this.armedFor = null;
    }

    private void failed(final Pending p, final String reason) {
        ToolkitLog.write(LogRecord.of(EventType.SCREENSHOT)
                .add("side", "CLIENT").add("label", p.request.getLabel())
                .add("requestTick", p.request.getRequestTick()).add("action", "failed")
                .add("reason", reason));
        if (p.local != null) {
            p.local.taken(false, null, reason);
        }
        this.report(p, false, null, reason);
    }

    /** Report back, when the request came from the server and the server CAN read the answer. */
    private void report(final Pending p, final boolean saved, final String file, final String reason) {
        final Minecraft mc = Minecraft.func_71410_x();
        // A report is sent only for server requests, with a connection open and a server version
        // that reads reports.
        if (p.reported && mc.func_147114_u() != null
                && ToolkitChannel.readsNoticesAndSendsReports(this.executor.connectedServerVersion())) {
            // -1 when there is no world.
            final long frameTick = mc.field_71441_e == null ? -1L : mc.field_71441_e.func_82737_E();
            ToolkitChannel.sendToServer(new ScreenshotReport(p.request.getLabel(),
                    p.request.getRequestTick(), file, saved, frameTick, reason));
        }
    }

    private void capture(final Pending p, final boolean toastsLeftOut) {
        final ScreenshotRequest request = p.request;
        final Minecraft mc = Minecraft.func_71410_x();
        final String name = request.fileName();
        final LogRecord record = LogRecord.of(EventType.SCREENSHOT)
                .add("side", "CLIENT").add("label", request.getLabel())
                .add("requestTick", request.getRequestTick());
        // An empty hide string means the capture hides nothing.
        final boolean hidden = !"".equals(request.getHide());
        if (hidden) {
            record.add("hide", request.getHide());
            // Record when toasts were asked to be hidden but could not be.
            if (HideSet.has(request.getHide(), "toasts") && !toastsLeftOut) {
                record.add("hideFailed", "toasts");
            }
        }
        // Note the open screen when hiding or capturing locally.
        if (mc.field_71462_r != null && (hidden || p.local != null)) {
            record.add("screen", mc.field_71462_r.getClass().getName());
        }
        boolean saved = false;
        String file = null;
        String reason = null;
        try {
            final File target = new File(new File(mc.field_71412_D, "screenshots"), name);
            // A pre-existing file counts as saved only if its modification time changes.
            final long before = target.isFile() ? target.lastModified() : -1L;
            final ITextComponent said = ScreenShotHelper.func_148259_a(mc.field_71412_D, name,
                    mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            // The game's screenshot chat line is shown only for unhidden, non-local captures.
            if (said != null && mc.field_71456_v != null && !hidden && p.local == null) {
                mc.field_71456_v.func_146158_b().func_146227_a(said);
            }
            // Path relative to the game directory.
            file = "screenshots/" + name;
            // For example, no file before (-1) and a file after counts as saved; an unchanged
            // modification time does not.
            if (target.isFile() && target.lastModified() != before) {
                saved = true;
                record.add("action", "saved").add("file", file);
            } else {
                reason = "noFile";
                record.add("action", "failed").add("reason", reason).add("file", file);
            }
        } catch (final RuntimeException e) {
            // A failed write is reported rather than thrown.
            reason = e.getClass().getSimpleName();
            record.add("action", "failed").add("reason", reason);
        }
        ToolkitLog.write(record);
        if (p.local != null) {
            p.local.taken(saved, file, reason);
        }
        this.report(p, saved, file, reason);
    }
}
