/*
 * Keeps the list of live bundle runs and a pointer to the run whose step is dispatching. start,
 * tick, operatorDied and discardAll each call into runs only inside the run's writing, so every
 * record the run gives is attributed to it for the taps. The current pointer, which
 * BundleExecution sets around each dispatch, is what makes a run started from inside a step a
 * nested run. Nothing in the class is synchronised; all calls happen on the server thread.
 */
package com.veldemex.agenttesttoolkit.bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs every live bundle on the server thread: {@link #tick()} once per server tick moves each run on by
 * one step, or polls the wait it is parked on. A nested run holds its parent until it has finished.
 */
public final class BundleScheduler {

    /** Live runs in the order they started; a nested run comes after its parent. */
    private final List<BundleExecution> running = new ArrayList<BundleExecution>();

    /** The run whose step is being dispatched right now, or null. */
    BundleExecution current;

    /**
     * Starts {@code execution}: its tap is registered and its {@code BUNDLE_START} written now, its first
     * step runs on the next {@link #tick()}. A run started while another run's step is dispatching is
     * that run's nested run.
     */
    public void start(BundleExecution execution) {
        // begin receives the dispatching run as its parent, or null when none is dispatching;
        // running it inside writing attributes BUNDLE_START to the new run.
        execution.writing(() -> execution.begin(current));
        // Added after its parent, so tick always advances a parent before its nested run.
        running.add(execution);
    }

    /** The run whose step is being dispatched right now, or {@code null} when no bundle step is running. */
    public BundleExecution getCurrentExecution() {
        return current;
    }

    /** The innermost live run started by {@code player}, or {@code null}. */
    public BundleExecution runningFor(UUID player) {
        // Keeps the last match in list order, and a nested run comes after its parent, so the
        // innermost run wins; a null player always gives null.
        BundleExecution found = null;
        for (BundleExecution execution : running) {
            if (!execution.isFinished() && player != null && player.equals(execution.getPlayer())) {
                found = execution;
            }
        }
        return found;
    }

    /** Stops every live run started by {@code player} with the reason {@code operatorDied}. */
    public void operatorDied(UUID player) {
        // Iterates over a copy so the list is not changed under the loop. A run whose step is
        // dispatching only records the reason here and stays listed until its advance finishes it.
        for (BundleExecution execution : new ArrayList<BundleExecution>(running)) {
            if (player != null && player.equals(execution.getPlayer())) {
                execution.writing(() -> execution.stop(BundleExecution.OPERATOR_DIED));
            }
        }
        running.removeIf(BundleExecution::isFinished);
    }

    /** One server tick: each live run dispatches its next step or polls its wait; finished runs leave. */
    public void tick() {
        // A run started during this tick (a nested run) is not in the copy, so it waits for the next one.
        for (BundleExecution execution : new ArrayList<BundleExecution>(running)) {
            execution.writing(() -> execution.advance(this));
        }
        // Finished runs are dropped only after every run has had its turn.
        running.removeIf(BundleExecution::isFinished);
    }

    /** Server stop: every live run ends now, marked as discarded, innermost first. */
    public void discardAll() {
        List<BundleExecution> live = new ArrayList<BundleExecution>(running);
        // Goes from the end of the list, so a nested run ends before its parent: the nested run's
        // BUNDLE_END still reaches the parent's sink because the parent's tap is still registered.
        for (int i = live.size() - 1; i >= 0; i--) {
            BundleExecution execution = live.get(i);
            execution.writing(execution::discard);
        }
        running.clear();
        // Cleared so a run started later is not made nested under a discarded run.
        current = null;
    }
}
