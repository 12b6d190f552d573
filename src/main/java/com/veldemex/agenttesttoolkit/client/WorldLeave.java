package com.veldemex.agenttesttoolkit.client;

/**
 * Leaves the world a short while after being asked.
 *
 * After a delay, reading is stopped, then a marker is queued behind what was
 * already read, and once it has run, or a timeout has passed, the world is
 * left and the menu shown.
 */
public final class WorldLeave {

    /**
     * Both must pass before anything is done: at least this many ticks and
     * this many milliseconds since the leave was asked for.
     */
    static final int DELAY_TICKS = 5;
    /**
     * Both must pass, so neither many quick ticks nor one long tick ends the delay on its own.
     */
    static final long DELAY_MS = 1000;

    /** How long to wait for the drain marker before leaving anyway. */
    static final long DRAIN_TIMEOUT_MS = 2_000;

    /** How long after reading stops before the drain marker is queued. */
    static final long READ_SETTLE_MS = 100;

    /** The saved value reported when the world was already left. */
    public static final String SAVED_NOT_APPLICABLE = "notApplicable";

    /** Told how leaving ended. */
    public interface Left {
        void left(Unloaded unloaded);
    }

    /** The game side of leaving. */
    public interface Unload {
        /** Leaves the world and says how it went. */
        Unloaded unload();

        /** Opens the menu after the world has been left. */
        void showMenu();

        /** Told that the menu could not be opened. */
        void menuFailed(Throwable failure);
    }

    /** How a leave ended. */
    public static final class Unloaded {
        public final boolean leftWorld;
        public final String saved;
        public final String detail;

        public Unloaded(boolean leftWorld, String saved, String detail) {
            this.leftWorld = leftWorld;
            this.saved = saved;
            this.detail = detail;
        }

        /** A copy with the problem added to the detail, comma separated. */
        Unloaded withProblem(String problem) {
            // For example, detail "x" plus "menu:IllegalStateException" gives
            // "x,menu:IllegalStateException".
            return new Unloaded(leftWorld, saved, detail == null ? problem : detail + "," + problem);
        }
    }

    private final Game game;
    private final long askedAtMillis;
    private int ticks;
    private boolean readStopped;
    private long readStoppedAtMillis;
    private boolean markerQueued;
    private long markerQueuedAtMillis;
    /**
     * Volatile, so a write from whichever thread runs the marker is seen by tick.
     */
    private volatile boolean drained;

    WorldLeave(Game game) {
        this.game = game;
        this.askedAtMillis = game.nowMillis();
    }

    /**
     * One tick. Once the delay has passed: reports a world already left,
     * otherwise stops reading, waits a moment, queues the drain marker and
     * waits for it or the timeout before saying to leave.
     */
    Next tick() {
        // Counted on every call, so tick has to be called once per tick for the count to mean
        // ticks.
        ticks++;
        long now = game.nowMillis();
        if (ticks < DELAY_TICKS || now - askedAtMillis < DELAY_MS) {
            return Next.WAIT;
        }
        // Checked on every tick after the delay, so a world that closes during the drain ends as
        // LEFT_ALREADY.
        if (!game.worldOpen()) {
            return Next.LEFT_ALREADY;
        }
        if (!readStopped) {
            game.stopReading();
            readStopped = true;
            readStoppedAtMillis = now;
            // Each phase returns WAIT, so stopping, queuing and leaving always fall on separate
            // ticks.
            return Next.WAIT;
        }
        if (!markerQueued) {
            // Example: reading stopped at 1000 ms, so the marker is queued on the first tick at or
            // after 1100 ms.
            if (now - readStoppedAtMillis < READ_SETTLE_MS) {
                return Next.WAIT;
            }
            // Set before queuing, so a marker that cannot be queued is not tried again.
            markerQueued = true;
            markerQueuedAtMillis = now;
            if (!game.queueDrainMarker(new Runnable() {
                @Override
                public void run() {
                    drained = true;
                }
            })) {
                // Not queued, so there is nothing to wait for.
                drained = true;
            }
            return Next.WAIT;
        }
        // Example: marker queued at 1100 ms, so the leave goes ahead by 3100 ms even if the marker
        // never runs.
        if (drained || now - markerQueuedAtMillis >= DRAIN_TIMEOUT_MS) {
            return Next.LEAVE;
        }
        return Next.WAIT;
    }

    /**
     * Gives up the leave. If reading was stopped, it is started again.
     */
    void cancel() {
        // Reading is started again only when this leave stopped it, and only once.
        if (readStopped) {
            readStopped = false;
            game.readAgain();
        }
    }

    /** How one tick came out. */
    enum Next {
        WAIT,
        /** No world is open any more. */
        LEFT_ALREADY,
        /** Everything before this has been read, so the world can go. */
        LEAVE
    }

    /** What the tick needs from the rest of the client. */
    interface Game {
        long nowMillis();
        /** Whether a world is open. */
        boolean worldOpen();
        void stopReading();
        /**
         * Queues the runnable behind what has been read so far. False when it
         * could not be queued, in which case there is nothing to wait for.
         */
        boolean queueDrainMarker(Runnable after);
        void readAgain();
    }

    /**
     * Runs one tick of the leave. Returns true once it has ended and left has
     * been told how; a failure to show the menu is added to the detail.
     */
    static boolean channelTick(WorldLeave leave, Left left, Unload unload) {
        Next next = leave.tick();
        if (next == Next.WAIT) {
            return false;
        }
        if (next == Next.LEFT_ALREADY) {
            // Reported as left even though this leave unloaded nothing.
            left.left(new Unloaded(true, SAVED_NOT_APPLICABLE, null));
            return true;
        }
        Unloaded unloaded = unload.unload();
        try {
            // The menu is only tried after unload has returned.
            unload.showMenu();
        } catch (Throwable failure) {
            unload.menuFailed(failure);
            // The world was still left, so that is reported with the problem.
            unloaded = unloaded.withProblem("menu:" + failure.getClass().getSimpleName());
        }
        // Told exactly once, whether the menu opened or not.
        left.left(unloaded);
        return true;
    }
}
