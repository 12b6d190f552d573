package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;

/**
 * Holds the single pending listener for the completion of a {@code run}
 * request, offered by the inbox dispatch before it runs the command.
 */
public final class RunCompletion {

    /**
     * There is only one slot, so a second offer silently replaces the first.
     */
    private static BundleExecution.CompletionListener pending;

    private RunCompletion() {
    }

    /** Registers {@code listener} to hear the next completion. */
    static void offer(BundleExecution.CompletionListener listener) {
        pending = listener;
    }

    /** Takes the pending listener, or {@code null} when none is registered. */
    public static BundleExecution.CompletionListener take() {
        // Clearing the slot on take means each listener is handed out at most once.
        BundleExecution.CompletionListener taken = pending;
        pending = null;
        return taken;
    }

    /** Whether a completion is currently awaited. */
    static boolean isPending() {
        return pending != null;
    }
}
