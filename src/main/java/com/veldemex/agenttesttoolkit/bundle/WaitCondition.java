package com.veldemex.agenttesttoolkit.bundle;

import com.veldemex.agenttesttoolkit.logging.LogRecord;

/**
 * A bundle's pause point: a condition polled until it is satisfied, cancelled or failed.
 */
public interface WaitCondition {

    enum Status { PENDING, SATISFIED, CANCELLED, FAILED }

    /**
     * What one poll found; {@code key} is set on {@code FAILED} only and {@code reason} on
     * {@code CANCELLED} only. Built through the statics -- raw construction is not available.
     */
    final class Poll {

        /**
         * pending() and satisfied() always return these shared instances, because they carry no
         * fields.
         */
        private static final Poll PENDING = new Poll(Status.PENDING, null, null, null);
        private static final Poll SATISFIED = new Poll(Status.SATISFIED, null, null, null);

        private final Status status;
        private final String reason;
        private final String key;
        private final String detail;

        private Poll(Status status, String reason, String key, String detail) {
            this.status = status;
            this.reason = reason;
            this.key = key;
            this.detail = detail;
        }

        public static Poll pending() {
            return PENDING;
        }

        public static Poll satisfied() {
            return SATISFIED;
        }

        public static Poll cancelled(String reason) {
            // A null reason becomes "cancelled", so a CANCELLED poll always has a reason.
            return new Poll(Status.CANCELLED, reason == null ? "cancelled" : reason, null, null);
        }

        public static Poll failed(String key, String detail) {
            // A FAILED poll must name a key, but its detail may be null.
            if (key == null || key.isEmpty()) {
                throw new IllegalArgumentException("a failed poll needs a key");
            }
            return new Poll(Status.FAILED, null, key, detail);
        }

        public Status getStatus() {
            return status;
        }

        public String getReason() {
            return reason;
        }

        public String getKey() {
            return key;
        }

        public String getDetail() {
            return detail;
        }
    }

    /**
     * One tick's look at the condition, given the ticks elapsed since it was parked (0 for a look before
     * parking).
     */
    Poll poll(int elapsedTicks);

    /**
     * The kind of pause this condition is.
     */
    String kind();

    /**
     * Called when the pause is parked, with its timeout in ticks; a no-op by default.
     */
    default void parked(int budget) {
    }

    /**
     * Called once the pause has ended; a no-op by default.
     */
    default void ended() {
    }

    void describe(LogRecord record);

    /**
     * The subject this pause waits on, or null when it has none.
     */
    default String subject() {
        return null;
    }

    /** Adds what a timeout should report about this condition; a no-op by default. */
    default void describeTimeout(LogRecord record) {
    }
}
