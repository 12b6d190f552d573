package com.veldemex.agenttesttoolkit.logging;

/**
 * Registration seam for whoever can drain pending log records. Until a flusher is installed,
 * both flush calls do nothing.
 */
public final class PendingRecords {

    /** Drains pending log records. */
    public interface Flusher {

        /**
         * @param loggerContext the finished operation's logger context
         */
        void flushFinished(Object loggerContext);

        /**
         * Drain every pending record.
         */
        void flushAll();
    }

    /**
     * A no-op flusher, so callers never null-check before flushing.
     */
    private static final Flusher NONE = new Flusher() {
        @Override public void flushFinished(Object loggerContext) {}
        @Override public void flushAll() {}
    };

    /**
     * Volatile so a flusher installed on one thread is seen by flush calls on others.
     */
    private static volatile Flusher flusher = NONE;

    private PendingRecords() {
    }

    /**
     * Install the flusher; {@code null} restores the no-op one.
     */
    public static void install(Flusher installed) {
        // Null restores the no-op flusher rather than storing null.
        flusher = installed == null ? NONE : installed;
    }

    /** Does nothing until {@link #install} runs. */
    public static void flushFinished(Object loggerContext) {
        flusher.flushFinished(loggerContext);
    }

    /** Does nothing until {@link #install} runs. */
    public static void flushAll() {
        flusher.flushAll();
    }
}
