/*
 * Records who opened an inbox, the world tick and wall-clock millisecond it happened, the optional
 * world key, a suspension deadline and a return time. Both public constructors start with the
 * deadline and return time at 0, which means "not set". Each transition copies every field into a
 * new instance through the private constructor, so a reference held elsewhere keeps its values.
 */
package com.veldemex.agenttesttoolkit.state;

import java.util.UUID;

/** Immutable bookkeeping for an opened inbox; each change returns a new instance. */
public final class InboxOpening {

    private final UUID operatorUuid;
    private final String operatorName;
    private final long openedWorldTick;
    private final long openedAtMillis;
    private final String worldKey;
    private final long suspendedUntilMillis;
    private final long returnedAtMillis;

    public InboxOpening(UUID operatorUuid, String operatorName,
            long openedWorldTick, long openedAtMillis) {
        this(operatorUuid, operatorName, openedWorldTick, openedAtMillis,
            null, 0L, 0L);
    }

    public InboxOpening(UUID operatorUuid, String operatorName,
            long openedWorldTick, long openedAtMillis, String worldKey) {
        this(operatorUuid, operatorName, openedWorldTick, openedAtMillis,
            worldKey, 0L, 0L);
    }

    private InboxOpening(UUID operatorUuid, String operatorName,
            long openedWorldTick, long openedAtMillis, String worldKey,
            long suspendedUntilMillis, long returnedAtMillis) {
        // Only the UUID is required. The name and world key may be null.
        if (operatorUuid == null) {
            throw new IllegalArgumentException("the inbox is opened by a player");
        }
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.openedWorldTick = openedWorldTick;
        this.openedAtMillis = openedAtMillis;
        this.worldKey = worldKey;
        this.suspendedUntilMillis = suspendedUntilMillis;
        this.returnedAtMillis = returnedAtMillis;
    }

    /**
     * Setting a deadline also clears any earlier return time, so it does not carry into the new
     * suspension. A deadline of 0 or below leaves isSuspended false.
     */
    public InboxOpening suspendedUntil(long deadlineMillis) {
        return new InboxOpening(operatorUuid, operatorName, openedWorldTick,
            openedAtMillis, worldKey, deadlineMillis, 0L);
    }

    /**
     * Only the name changes. The UUID stays the identity.
     */
    public InboxOpening renamed(String observedName) {
        return new InboxOpening(operatorUuid, observedName, openedWorldTick,
            openedAtMillis, worldKey, suspendedUntilMillis, returnedAtMillis);
    }

    /**
     * Clears both the deadline and the return time. Identity, open tick, open time and world are
     * kept.
     */
    public InboxOpening resumed() {
        return new InboxOpening(operatorUuid, operatorName, openedWorldTick,
            openedAtMillis, worldKey, 0L, 0L);
    }

    /**
     * Keeps the suspension deadline, so an instance can be suspended and returned at once.
     */
    public InboxOpening returnedAt(long returnedAt) {
        return new InboxOpening(operatorUuid, operatorName, openedWorldTick,
            openedAtMillis, worldKey, suspendedUntilMillis, returnedAt);
    }

    public UUID getOperatorUuid() { return operatorUuid; }
    public String getOperatorName() { return operatorName; }
    public long getOpenedWorldTick() { return openedWorldTick; }
    public long getOpenedAtMillis() { return openedAtMillis; }
    public String getWorldKey() { return worldKey; }
    /**
     * A positive deadline alone means suspended. The deadline is never compared with the current
     * time here.
     */
    public boolean isSuspended() { return suspendedUntilMillis > 0L; }
    public long getSuspendedUntilMillis() { return suspendedUntilMillis; }

    public long getReturnedAtMillis() { return returnedAtMillis; }
}
