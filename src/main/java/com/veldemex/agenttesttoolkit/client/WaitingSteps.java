package com.veldemex.agenttesttoolkit.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds steps that have to wait until nothing else is busy, and hands them
 * out in the order they arrived.
 */
final class WaitingSteps<T> {

    /** How many may wait at once. */
    static final int MAX_WAITING = 16;

    /**
     * Oldest first.
     */
    private final List<T> waiting = new ArrayList<T>();

    /**
     * Whether a step is one of those that drive the screen's input.
     */
    static boolean usesInput(String step) {
        return "click".equals(step) || "scroll".equals(step)
                || "hover".equals(step) || "pointer".equals(step) || "type".equals(step)
                || "config".equals(step) || "screen".equals(step)
                || "tooltip".equals(step);
    }

    /** Whether it was queued. False when there are already this many waiting. */
    boolean offer(T step) {
        // A full queue refuses the new step rather than dropping an old one; the caller sees
        // false.
        if (waiting.size() >= MAX_WAITING) {
            return false;
        }
        waiting.add(step);
        return true;
    }

    /**
     * Hands out waiting steps, in the order they were received, for as long
     * as nothing is busy. Once something is busy the rest keep waiting, in
     * order.
     */
    void takeWhileFree(Busy busy, Taker<T> taker) {
        // Busy from the start means nothing is moved or reordered.
        if (busy.isBusy()) {
            return;
        }
        // Copied first, so the loop walks a fixed list even if a taker offers more; each step leaves
        // the front of the list as it is taken, so what a taker offers queues behind the rest.
        List<T> due = new ArrayList<T>(waiting);
        for (int i = 0; i < due.size(); i++) {
            // Checked before each step, since taking one can make things busy.
            if (busy.isBusy()) {
                // The rest stay, in the order they were asked for.
                return;
            }
            waiting.remove(0);
            taker.take(due.get(i));
        }
    }

    int size() {
        return waiting.size();
    }

    /** Whether something is happening whose end the steps must wait for. */
    interface Busy {
        boolean isBusy();
    }

    interface Taker<T> {
        void take(T step);
    }
}
