package com.veldemex.agenttesttoolkit.bundle;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Whether the output for the command running right now reaches chat, decided once per run and
 * consumed wherever that output would otherwise be written.
 *
 * <p>The signal is a per-thread stack of {@linkplain Run runs}, one per bundle in flight, because bundles
 * nest. Only the innermost run decides whether output is suppressed, and it is told how many lines it
 * swallowed.
 */
public final class QuietScope {

    /** A run that is always quiet and keeps no count of what it suppresses. */
    public static final Run REQUEST = new Run() {
        // A single shared instance, because isRequest tests by identity.
        public boolean isQuiet() {
            return true;
        }

        public void noteSuppressed(int lines) {
        }
    };

    /**
     * The stack is per thread, so a quiet run on one thread never silences output on another.
     */
    private static final ThreadLocal<Deque<Run>> RUNS = new ThreadLocal<Deque<Run>>() {
        @Override
        protected Deque<Run> initialValue() {
            return new ArrayDeque<Run>();
        }
    };

    private QuietScope() {
    }

    /**
     * Whether an action runs quietly: its own level wins, then the parent's; with neither set, only an
     * {@code inbox} run is quiet.
     */
    public static boolean decide(Boolean own, Boolean parent, String parentChannel) {
        // An explicit false wins over a parent's true, because only null means unset.
        if (own != null) {
            return own;
        }
        if (parent != null) {
            return parent;
        }
        // Matches RunOrigin.INBOX.
        return "inbox".equals(parentChannel);
    }

    /** Must be matched by {@link #exit} on whatever path leaves the frame, including failure. */
    public static void enter(Run run) {
        if (run == null) {
            throw new IllegalArgumentException("run must not be null");
        }
        // push and peek both use the head of the deque, so the head is always the innermost run.
        RUNS.get().push(run);
    }

    public static void exit() {
        Deque<Run> runs = RUNS.get();
        // An extra exit on an empty stack does nothing rather than throwing.
        if (!runs.isEmpty()) {
            runs.pop();
        }
    }

    public static int depth() {
        return RUNS.get().size();
    }

    /** Whether the innermost run is {@link #REQUEST}. */
    public static boolean isRequest() {
        return RUNS.get().peek() == REQUEST;
    }

    public static boolean isQuiet() {
        Run run = RUNS.get().peek();
        return run != null && run.isQuiet();
    }

    /**
     * Reports {@code lines} of output that would have reached the chat, returning whether the innermost
     * run is quiet and so took them. A positive count is passed on to that run.
     */
    public static boolean suppress(int lines) {
        Run run = RUNS.get().peek();
        if (run == null || !run.isQuiet()) {
            return false;
        }
        if (lines > 0) {
            run.noteSuppressed(lines);
        }
        return true;
    }

    /**
     * One bundle's reaction to its own output.
     */
    public interface Run {
        boolean isQuiet();

        /** Called with the number of lines just suppressed while this run was innermost. */
        void noteSuppressed(int lines);
    }
}
