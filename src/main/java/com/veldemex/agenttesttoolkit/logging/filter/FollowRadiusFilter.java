package com.veldemex.agenttesttoolkit.logging.filter;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;

import java.util.Locale;
import java.util.UUID;

/**
 * Admits events within a distance of a player who moves. The center is the
 * player's current place, and an event in another dimension is dropped before
 * anything is measured. The server lookups it needs reach it through
 * {@link PlayerPlaces}.
 */
public final class FollowRadiusFilter implements Filter {

    /** Where a player is, as seen by the server at this moment. */
    public static final class Place {
        final int dimension;
        final double x, y, z;

        public Place(int dimension, double x, double y, double z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** Looks a player up by uuid and writes the record when the player is gone. */
    public interface PlayerPlaces {
        /** The player's place now, or null when the uuid resolves to nobody. */
        Place placeOf(UUID player);
        /** What to stamp onto a record written for the given dimension. */
        RecordContext.Snapshot contextOf(int dimension);
        void write(LogRecord record);
    }

    private final String category;
    private final UUID player;
    private final String playerName;
    private final double radius;
    private final PlayerPlaces places;
    /**
     * Set while the player is missing so the pause record is written once per absence, not once
     * per event.
     */
    private volatile boolean paused;

    /**
     * A negative {@code radius} admits nothing.
     */
    public FollowRadiusFilter(String category, UUID player, String playerName, double radius, PlayerPlaces places) {
        if (player == null || places == null) {
            throw new IllegalArgumentException("player and places must not be null");
        }
        this.category = category;
        this.player = player;
        this.playerName = playerName;
        this.radius = radius;
        this.places = places;
    }

    @Override
    public boolean admits(int eventDimension, double eventX, double eventY, double eventZ) {
        Place place = places.placeOf(player);
        if (place == null) {
            // The player is not in the world: admit nothing and record the
            // pause once.
            if (!paused) {
                paused = true;
                // The player's place is unknown here, so the record is stamped with the event's
                // dimension instead.
                places.write(RecordContext.stamp(LogRecord.of(EventType.LOGGING), places.contextOf(eventDimension))
                        .add("filter", "paused")
                        .add("reason", "playerGone")
                        .add("category", category)
                        .add("player", playerName)
                        .add("playerUuid", player.toString()));
            }
            return false;
        }
        // Cleared as soon as the player resolves again, so a later disappearance writes a fresh
        // pause record.
        paused = false;
        // The dimension is checked before any distance is measured. The radius check is needed
        // because the square below would turn -5 into 25 and admit points within 5.
        if (eventDimension != place.dimension || radius < 0) {
            return false;
        }
        double offsetX = eventX - place.x;
        double offsetY = eventY - place.y;
        double offsetZ = eventZ - place.z;
        // Squared distances avoid a square root, and the edge is inclusive: offsets 3, 4, 0 give
        // 25, which a radius of 5 (25) admits.
        return offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ <= radius * radius;
    }

    @Override
    public String describe() {
        String clause = "radius=" + String.format(Locale.ROOT, "%.1f", radius) + " follow player=" + playerName;
        // Looks the player up afresh, so the clause reflects this moment rather than the paused
        // flag.
        return places.placeOf(player) == null ? clause + " (PLAYER GONE, admitting nothing)" : clause;
    }
}
