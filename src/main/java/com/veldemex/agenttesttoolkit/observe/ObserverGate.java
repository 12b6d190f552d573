/*
 * Decides, per event, whether an observer logs it; shouldRecord keeps no state and is checked
 * before a record is built.
 */
package com.veldemex.agenttesttoolkit.observe;

import com.veldemex.agenttesttoolkit.logging.LoggingCategory;

/**
 * Whether an observer writes a record for one event: only events seen on the server side are recorded,
 * so an integrated game does not log each event twice.
 */
public final class ObserverGate {

    private ObserverGate() {
    }

    /**
     * @param category  the observer's category
     * @param remote    whether the event was seen on the client side ({@code World.field_72995_K})
     * @param dimension the event's dimension
     * @param x         the event's x
     * @param y         the event's y
     * @param z         the event's z
     * @return true when the event is recorded
     */
    public static boolean shouldRecord(LoggingCategory category, boolean remote, int dimension, double x, double y,
            double z) {
        // The answer depends on remote alone: a server-side event (false) is recorded and a
        // client-side one (true) is dropped.
        return !remote;
    }
}
