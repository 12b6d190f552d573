/*
 * Holds one rejoin request as an immutable value: the player UUID, the correlation token, the tick
 * and millisecond when it was asked, and when the player left. The public constructor sets
 * leftAtMillis to 0. The leaving method copies every other field into a new instance with the
 * given time.
 */
package com.veldemex.agenttesttoolkit.state;

import java.util.UUID;

/**
 * One outstanding rejoin request for a player, and the correlation
 * token that names this round-trip. {@link #leaving(long)} stamps the
 * moment the player left.
 */
public final class PendingRejoin {

    private final UUID player;
    private final String token;
    private final long requestTick;
    private final long askedAtMillis;
    private final long leftAtMillis;

    public PendingRejoin(UUID player, String token, long requestTick, long askedAtMillis) {
        this(player, token, requestTick, askedAtMillis, 0L);
    }

    private PendingRejoin(UUID player, String token, long requestTick, long askedAtMillis, long leftAtMillis) {
        this.player = player;
        this.token = token;
        this.requestTick = requestTick;
        this.askedAtMillis = askedAtMillis;
        this.leftAtMillis = leftAtMillis;
    }

    /**
     * A when of 0 or below yields an instance whose isLeaving is still false, because 0 is the
     * not-yet-left marker.
     */
    public PendingRejoin leaving(long when) {
        return new PendingRejoin(player, token, requestTick, askedAtMillis, when);
    }

    public long getAskedAtMillis() { return askedAtMillis; }

    public UUID getPlayer() { return player; }

    public String getToken() { return token; }

    public long getRequestTick() { return requestTick; }

    public long getLeftAtMillis() { return leftAtMillis; }

    /**
     * Only a positive leave time counts. The value is not checked against askedAtMillis.
     */
    public boolean isLeaving() { return leftAtMillis > 0L; }
}
