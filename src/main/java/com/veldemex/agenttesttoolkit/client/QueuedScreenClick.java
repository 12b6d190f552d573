/*
 * Drives one GUI click as a small state machine advanced by tickStart, tickEnd and renderStart.
 * start holds the pointer; a later tickStart presses once a held frame exists, or after a bounded
 * wait, and the next one queues the release. tickEnd then reports success through Done, while
 * failures are reported as soon as they occur. Game puts the queues and the screen behind an
 * interface: Live sends clicks with a key code to the key queue and the rest to the mouse queue.
 * While shift is requested, left shift is written as held on each tick and frame, then put back to
 * its earlier value when the click ends.
 */
package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.client.screen.ScreenClicker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * A GUI click that holds the pointer over a frame, then queues the press and, on the next client
 * tick, the release.
 *
 * <p>The press waits for a held frame, for a bounded number of ticks.  When the release cannot be
 * queued, it is delivered directly to the open screen and the click is reported as failed.
 */
final class QueuedScreenClick {

    /** Failure reason when the release could not be added to the queue. */
    static final String REASON_RELEASE_NOT_QUEUED = "releaseNotQueued";

    /**
     * Gets the outcome: finished once the press was attempted or the screen changed, notPressed
     * when the press never reached a queue.
     */
    interface Done {
        void finished(String result, String reason, Map<String, String> extra);
        void notPressed(String fallback, String detail);
    }

    /**
     * Everything that touches the game, so the stage logic needs no live client; add returns
     * whether the event reached its queue.
     */
    interface Game {
        Object currentScreen();
        void putTick(Map<String, String> fields, String key);
        boolean add(boolean down);
        String queueFailure();
        /** Null on success, otherwise the direct-release failure reason. */
        String releaseDirectly();
    }

    /** Ticks to wait for a held frame before pressing anyway. */
    static final int MAX_FRAME_WAIT_TICKS = 5;

    /**
     * WAIT_FRAME until pressed, RELEASE_DUE until the release is queued, READ until that tick
     * ends, LET_GO for one more tick with the pointer still held, then OVER.
     */
    private enum Stage { WAIT_FRAME, RELEASE_DUE, READ, LET_GO, OVER }

    private final Pointer pointer;
    private final Object screen;
    private final long holdId;
    private final boolean numberKey;
    private final boolean shift;
    private final Map<String, String> fields;
    private final Done done;
    private final Game game;
    private Stage stage = Stage.WAIT_FRAME;
    private int waited;
    private boolean shiftHeld;
    /**
     * Left shift's state before holdShift, so letGoShift can restore rather than clear it.
     */
    private boolean shiftWas;

    QueuedScreenClick(final Pointer pointer, final Object screen, final long holdId,
                      final boolean numberKey, final boolean shift, final Map<String, String> fields,
                      final Done done, final Game game) {
        this.pointer = pointer;
        this.screen = screen;
        this.holdId = holdId;
        this.numberKey = numberKey;
        this.shift = shift;
        this.fields = fields;
        this.done = done;
        this.game = game;
    }

    /** Start a click, or return {@code null} when the pointer could not be held. */
    static QueuedScreenClick start(final Minecraft mc, final Pointer pointer, final GuiScreen screen,
                                   final int mouseX, final int mouseY, final int button,
                                   final int keyCode, final boolean shift,
                                   final Map<String, String> fields, final Done done) {
        final long holdId = pointer.hold(mc, screen, mouseX, mouseY, false);
        // Zero means the pointer could not be held, so no click is created.
        if (holdId == 0) return null;
        return new QueuedScreenClick(pointer, screen, holdId, keyCode != 0, shift, fields, done,
                new Live(mc, mouseX, mouseY, button, keyCode));
    }

    boolean isFinished() {
        // True as soon as the outcome is reported, one tick before the pointer is released.
        return this.stage == Stage.LET_GO || this.stage == Stage.OVER;
    }

    boolean isOver() {
        return this.stage == Stage.OVER;
    }

    void tickStart() {
        if (this.stage == Stage.OVER) return;
        if (this.stage == Stage.LET_GO) {
            // The click has ended; release the pointer one tick later.
            this.pointer.release(this.holdId);
            this.stage = Stage.OVER;
            return;
        }
        if (this.stage == Stage.READ) return;

        // Written again on every tick, so the raw state keeps reading shift as held for the whole
        // click.
        if (this.shiftHeld) {
            RawKeys.Choice.write(Keyboard.KEY_LSHIFT, true);
        }
        if (this.stage == Stage.WAIT_FRAME) {
            this.press();
            return;
        }
        // Only RELEASE_DUE reaches here, so the release is queued on the tick after the press.
        this.game.putTick(this.fields, "releasedTick");
        if (this.game.add(false)) {
            this.stage = Stage.READ;
            return;
        }
        final String failure = this.game.queueFailure();
        // For a mouse click, the direct release still lifts the button on the open screen; its
        // reason, if any, is joined after the queue failure in detail.
        final String release = this.game.releaseDirectly();
        this.end("failed", REASON_RELEASE_NOT_QUEUED, join(failure, release));
    }

    private void press() {
        // Compared by identity: any other screen object, even one of the same class, fails the
        // click.
        if (this.game.currentScreen() != this.screen) {
            this.end("failed", "screenChanged", null);
            return;
        }
        if (!this.pointer.holds(this.holdId)) {
            this.notPressed("noPointer", this.pointer.takeFailureName());
            return;
        }
        // With no held frame, waited counts up: on ticks one to four it returns, and on the fifth
        // it reaches MAX_FRAME_WAIT_TICKS and the press goes ahead anyway.
        if (this.pointer.frames() < 1) {
            // Wait for a held frame, but only for a bounded number of ticks.
            if (++this.waited < MAX_FRAME_WAIT_TICKS) return;
        }
        // Shift is set before the press is queued, so it is already held when the press is read.
        if (this.shift) this.holdShift();
        if (!this.game.add(true)) {
            this.notPressed(this.numberKey ? "noKeyQueue" : "noMouseQueue", this.game.queueFailure());
            return;
        }
        this.game.putTick(this.fields, "pressedTick");
        this.stage = Stage.RELEASE_DUE;
    }

    void renderStart() {
        if (this.shiftHeld) {
            RawKeys.Choice.write(Keyboard.KEY_LSHIFT, true);
        }
    }

    void tickEnd() {
        // The release went in during this tick's start, so the click is reported done at its end.
        if (this.stage == Stage.READ) this.end("done", null, null);
    }

    private void end(final String result, final String reason, final String detail) {
        this.letGoShift();
        this.stage = Stage.LET_GO;
        // A copy, so adding detail leaves the fields map given to start unchanged.
        final Map<String, String> out = new LinkedHashMap<>(this.fields);
        if (detail != null) out.put("detail", detail);
        this.done.finished(result, reason, out);
    }

    private void notPressed(final String fallback, final String detail) {
        this.letGoShift();
        this.stage = Stage.LET_GO;
        this.done.notPressed(fallback, detail);
    }

    private static String join(final String first, final String second) {
        // Skips null parts: null and "eventButtonKept" give "eventButtonKept"; two non-null names
        // give "a,b".
        if (first == null) return second;
        return second == null ? first : first + "," + second;
    }

    private static final class Live implements Game {
        private final Minecraft mc;
        private final int x;
        private final int y;
        private final int button;
        private final int keyCode;

        Live(final Minecraft mc, final int x, final int y, final int button, final int keyCode) {
            this.mc = mc;
            this.x = x;
            this.y = y;
            this.button = button;
            this.keyCode = keyCode;
        }

        @Override
        public Object currentScreen() {
            return this.mc.field_71462_r;
        }

        @Override
        public void putTick(final Map<String, String> fields, final String key) {
            HeldInputs.putTick(fields, key, this.mc);
        }

        @Override
        public boolean add(final boolean down) {
            // A nonzero key code selects the key queue; otherwise the mouse button is added.
            return this.keyCode != 0
                    ? KeyQueue.CHOICE.add(backend -> backend.add(this.keyCode, down))
                    : MouseQueue.CHOICE.add(backend -> backend.add(this.button, down));
        }

        @Override
        public String queueFailure() {
            // takeFailureName hands out a name only once, so later failures on the same route
            // report null.
            return (this.keyCode != 0 ? KeyQueue.CHOICE.state() : MouseQueue.CHOICE.state())
                    .takeFailureName();
        }

        @Override
        public String releaseDirectly() {
            final GuiScreen open = this.mc.field_71462_r;
            // Key clicks, or no open screen, have no direct release; null counts as no failure in
            // join.
            if (this.keyCode != 0 || open == null) return null;
            try {
                return ScreenClicker.release(open, this.x, this.y, this.button)
                        ? null : "eventButtonKept";
            } catch (final Exception failure) {
                return "release:" + failure.getClass().getSimpleName();
            }
        }
    }

    private void holdShift() {
        final RawKeys keys = RawKeys.Choice.get();
        // With no keyboard backend the click goes on without shift.
        if (keys == null) return;
        this.shiftWas = keys.isDown(Keyboard.KEY_LSHIFT);
        this.shiftHeld = true;
        RawKeys.Choice.write(Keyboard.KEY_LSHIFT, true);
    }

    private void letGoShift() {
        if (!this.shiftHeld) return;
        this.shiftHeld = false;
        // A write with false goes to the resolved backend even after that route has failed, so the
        // earlier state is still put back.
        RawKeys.Choice.write(Keyboard.KEY_LSHIFT, this.shiftWas);
    }
}
