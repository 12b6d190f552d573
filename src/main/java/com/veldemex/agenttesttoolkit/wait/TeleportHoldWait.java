package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

/**
 * A client send held back behind a teleport.
 *
 * Stays pending while the send is held, fails or cancels with it, and once it
 * is released hands over to the wrapped wait, if there is one. The wrapped
 * wait's metadata is forwarded through, and the held time is added to it.
 */
public final class TeleportHoldWait implements WaitCondition {

    private final DeferredSends.Held held;
    private final WaitCondition after;
    private final String playerName;
    private final boolean forwarded;
    private final String step;
    private final long requestTick;

    /**
     * For example, 20 answer ticks give a timeout of 61.
     */
    public static int timeoutFor(int answerTicks) {
        // Fixed grace for the held send, on top of the answer's own time.
        return 41 + answerTicks;
    }

    public TeleportHoldWait(DeferredSends.Held held, WaitCondition after, String playerName, boolean forwarded,
            String step, long requestTick) {
        this.held = held;
        this.after = after;
        this.playerName = playerName;
        this.forwarded = forwarded;
        this.step = step;
        this.requestTick = requestTick;
    }

    @Override
    public Poll poll(int elapsedTicks) {
        // The held state is checked on every poll. The wrapped wait is polled only after the send
        // is released, and it receives the same elapsedTicks, so ticks spent held count against
        // its deadline.
        switch (held.getState()) {
            case HELD:
                return Poll.pending();
            case FAILED:
                return Poll.failed(held.getKey(), held.getDetail());
            case DROPPED:
                return Poll.cancelled(forwarded ? "targetLost" : "senderLost");
            // Every state other than held, failed or dropped counts as released.
            default:
                return after == null ? Poll.satisfied() : after.poll(elapsedTicks);
        }
    }

    @Override
    public void parked(int timeoutTicks) {
        // The full timeout is forwarded, including any grace added by timeoutFor.
        if (after != null) {
            after.parked(timeoutTicks);
        }
    }

    @Override
    public String kind() {
        return after == null ? "client" : after.kind();
    }

    @Override
    public void ended() {
        // The held send is cancelled on every end, even after release, before the wrapped wait is
        // ended.
        DeferredSends.cancel(held);
        if (after != null) {
            after.ended();
        }
    }

    @Override
    public String subject() {
        return playerName == null ? null : "player=" + playerName;
    }

    @Override
    public void describe(LogRecord r) {
        if (after != null) {
            after.describe(r);
        } else {
            // Without a wrapped wait, describe the held send itself.
            r.add("player", playerName);
            r.add("step", step);
            r.add("requestTick", requestTick);
        }
        // Added in both branches, so the held time is always logged.
        r.add("heldForTeleport", held.getHeldTicks());
    }
}
