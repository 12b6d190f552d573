package com.veldemex.agenttesttoolkit.client;

/**
 * The leave handshake's decision, separated from its machinery: given the
 * current state, what the leave sequence should do next.
 */
final class LeaveStep {

    /** How long the whole handshake may take after the pause. */
    static final long DEADLINE_MS = 10_000;

    enum Next { WAIT, PROVE, QUEUE_SECOND, LEAVE, TIMEOUT, INTERRUPTED }

    private LeaveStep() {
    }

    /**
     * Checks run in order: interrupted, then timed out (strictly over 10,000 ms), then the proof.
     * Proving, paused, 1 queued, 1 done gives QUEUE_SECOND; 2 queued, 1 done gives WAIT; losing
     * the pause while proving gives WAIT.
     */
    static Next next(boolean proving, boolean worldOpen, boolean pauseScreenShown,
                     boolean gamePaused, int markersQueued, int markersDone, long msSincePause) {
        if (!worldOpen || !pauseScreenShown) {
            return Next.INTERRUPTED;
        }
        if (msSincePause > DEADLINE_MS) {
            return Next.TIMEOUT;
        }
        if (!proving) {
            return gamePaused ? Next.PROVE : Next.WAIT;
        }
        // Two markers must be queued and done before leaving; the second is
        // queued only once the first is done.
        if (gamePaused && markersQueued >= 2 && markersDone >= 2) {
            return Next.LEAVE;
        }
        if (gamePaused && markersQueued == 1 && markersDone >= 1) {
            return Next.QUEUE_SECOND;
        }
        return Next.WAIT;
    }
}
