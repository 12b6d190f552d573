package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.function.BooleanSupplier;

/**
 * Checkpoints an operator confirms.
 *
 * A bundle arms a checkpoint and waits for the operator's ack. One
 * checkpoint is armed at a time. An ack with nothing armed answers the last
 * cue, if there is one, and otherwise does nothing.
 */
public final class OperatorCheckpoints {

    /**
     * Kind reported by every armed cycle.
     */
    public static final String KIND = "checkpoint";

    /** One confirmation cycle. */
    public static final class Armed implements WaitCondition {

        private final String label;
        private final long armedTick;
        private final BooleanSupplier operatorPresent;
        // Whether the bundle was still at arming time.
        private final boolean quiet;

        private long ackTick = -1;
        private String cancelledReason;

        Armed(String label, long armedTick, BooleanSupplier operatorPresent, boolean quiet) {
            this.label = label;
            this.armedTick = armedTick;
            this.operatorPresent = operatorPresent;
            this.quiet = quiet;
        }

        public String getLabel() {
            return label;
        }

        public long getArmedTick() {
            return armedTick;
        }

        public long getAckTick() {
            return ackTick;
        }

        public boolean isAcknowledged() {
            return ackTick >= 0;
        }

        @Override
        public Poll poll(int elapsedTicks) {
            // The ack wins over a cancellation or a lost operator.
            if (ackTick >= 0) {
                return Poll.satisfied();
            }
            if (cancelledReason != null) {
                return Poll.cancelled(cancelledReason);
            }
            // The operator is gone before answering: the confirmation is
            // never coming.
            if (operatorPresent != null && !operatorPresent.getAsBoolean()) {
                return Poll.cancelled("operatorLost");
            }
            return Poll.pending();
        }

        /** Ends the wait with {@code reason}. Has no effect once acked or already cancelled. */
        void cancel(String reason) {
            // A cycle never goes from acked to cancelled, or from one cancel reason to another.
            if (ackTick < 0 && cancelledReason == null) {
                cancelledReason = reason;
            }
        }

        @Override
        public String kind() {
            return KIND;
        }

        @Override
        public void describe(LogRecord record) {
            record.add("label", label);
            record.add("armedTick", armedTick);
            if (ackTick >= 0) {
                record.add("ackTick", ackTick);
                // This is measured from arming only. Armed at 100 and acked at 130 gives 30, even
                // if a later cue set the Ack's asking instant.
                record.add("latencyTicks", ackTick - armedTick);
            }
        }
    }

    /** One operator acknowledgement and the moment it answers. */
    public static final class Ack {

        public final String label;
        public final long askedTick;
        public final long ackTick;
        /** True when it closed an armed wait; false when it answered a cue. */
        public final boolean answeredArm;
        /** Whether the bundle was still at the asking instant. */
        public final boolean allQuiet;

        Ack(String label, long askedTick, long ackTick, boolean answeredArm, boolean allQuiet) {
            this.label = label;
            this.askedTick = askedTick;
            this.ackTick = ackTick;
            this.answeredArm = answeredArm;
            this.allQuiet = allQuiet;
        }

        public long latencyTicks() {
            return ackTick - askedTick;
        }
    }

    /**
     * This stays set after its ack until the next arm, disarm or reset. getArmed hides an
     * acknowledged one.
     */
    private static volatile Armed armed;

    // The last cue, kept so an ack arriving after it is measured from the
    // cue rather than from its own arrival.
    private static volatile String lastCueLabel;
    /**
     * -1 means no cue is waiting for an answer.
     */
    private static volatile long lastCueTick = -1;
    private static volatile boolean lastCueQuiet;

    private OperatorCheckpoints() {
    }

    /** Starts a cycle, or returns null while one is armed and unacknowledged. */
    public static Armed arm(String label, long worldTick, BooleanSupplier operatorPresent,
                            boolean quiet) {
        // An acknowledged cycle may be replaced. One cancelled but unacked still blocks until
        // disarm or reset clears it.
        if (armed != null && !armed.isAcknowledged()) {
            return null;
        }
        // Arming does not clear the last cue, so an ack still compares the two.
        Armed next = new Armed(label, worldTick, operatorPresent, quiet);
        armed = next;
        return next;
    }

    /** Remembers the last cue given to the operator and whether the bundle was still then. */
    public static void cued(String label, long worldTick, boolean quiet) {
        lastCueLabel = label;
        lastCueTick = worldTick;
        lastCueQuiet = quiet;
    }

    /**
     * The operator acknowledged. Closes the armed wait, or answers the last
     * cue. Null when there is nothing to answer.
     */
    public static Ack ack(long worldTick) {
        Armed current = armed;
        if (current != null && !current.isAcknowledged()) {
            // Setting the tick makes isAcknowledged true and the cycle's poll satisfied.
            current.ackTick = worldTick;
            // The later of the arming and the last cue is the asking instant.
            long asked = Math.max(current.armedTick, lastCueTick);
            // The ack is quiet only if the bundle was quiet at arming and also at the last cue,
            // when there was one.
            boolean allQuiet = current.quiet && (lastCueTick < 0 || lastCueQuiet);
            // The cue is used up so the next ack cannot answer it again.
            lastCueLabel = null;
            lastCueTick = -1;
            return new Ack(current.label, asked, worldTick, true, allQuiet);
        }
        // With nothing armed, a cue at 200 acked at 260 gives latency 60 and answeredArm false.
        if (lastCueTick >= 0) {
            Ack answered = new Ack(lastCueLabel, lastCueTick, worldTick, false, lastCueQuiet);
            lastCueLabel = null;
            lastCueTick = -1;
            return answered;
        }
        return null;
    }

    /** The armed cycle, if any (unacknowledged). */
    public static Armed getArmed() {
        // The field is read once so both checks see the same cycle.
        Armed current = armed;
        return current != null && !current.isAcknowledged() ? current : null;
    }

    /** Forgets a specific cycle if it is the armed one. */
    public static void disarm(Armed which) {
        // Identity compare: a stale cycle cannot disarm a newer one.
        if (armed == which) {
            armed = null;
        }
    }

    /** Session over: cancel anything still waiting and clear. */
    public static void reset() {
        Armed current = armed;
        if (current != null) {
            // This has no effect on a cycle already acked.
            current.cancel("sessionStopped");
        }
        armed = null;
        lastCueLabel = null;
        lastCueTick = -1;
        lastCueQuiet = false;
        // Panels shown during the session are hidden with it.
        PromptPanels.hideAll();
    }
}
