package com.veldemex.agenttesttoolkit.client;

/** The pure transition behind the pause note. */
final class PauseState {
    /** What an update asks the file system to do. */
    enum Change {
        NONE, WRITE, REMOVE
    }

    private boolean paused;
    private String screen;

    /**
     * Feeds one observation and reports the file work it implies.
     */
    Change update(boolean worldPaused, String screenName) {
        // An unpaused observation asks for REMOVE only when the previous one was paused, so
        // repeated unpaused ticks do nothing.
        if (!worldPaused) {
            boolean removing = paused;
            paused = false;
            screen = null;
            return removing ? Change.REMOVE : Change.NONE;
        }
        // A new pause, or any change of screen (including to or from null), rewrites the note.
        boolean changed = !paused
                || (screenName == null ? screen != null : !screenName.equals(screen));
        paused = true;
        screen = screenName;
        return changed ? Change.WRITE : Change.NONE;
    }

    /** Whether the most recent observation had the integrated world paused. */
    boolean isPaused() {
        return paused;
    }

    /** The screen backing the current pause, or null after it has ended. */
    String getScreen() {
        return screen;
    }
}
