package com.veldemex.agenttesttoolkit.state;

/**
 * An active diagnostic session: its name, the key of the world it
 * started in (may be null), and a tick counter advanced by the caller.
 */
public final class DiagnosticSession {

    private final String worldKey;
    private final String name;
    /**
     * Starts at 0 and only moves forward through advanceTick.
     */
    private long tick;

    public DiagnosticSession(String name) {
        this(name, null);
    }

    public DiagnosticSession(String name, String worldKey) {
        // The name is required, but the world key may be null.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("session name must not be null or empty");
        }
        this.name = name;
        this.worldKey = worldKey;
        this.tick = 0L;
    }


    public String getWorldKey() {
        return worldKey;
    }

    public String getName() {
        return name;
    }

    public long getTick() {
        return tick;
    }

    public void advanceTick() {
        tick += 1L;
    }
}
