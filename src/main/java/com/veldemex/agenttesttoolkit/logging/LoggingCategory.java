/*
 * Maps each observable event category to the EventType its records are written as; ITEM_PICKUP is
 * the only category and writes ITEM_PICKUP records.
 */
package com.veldemex.agenttesttoolkit.logging;

/**
 * A kind of game event the toolkit can observe and log, and the record type it is logged as.
 */
public enum LoggingCategory {
    ITEM_PICKUP(EventType.ITEM_PICKUP);

    private final EventType eventType;

    LoggingCategory(EventType eventType) {
        this.eventType = eventType;
    }

    /** @return the type of the records this category writes */
    public EventType getEventType() {
        return eventType;
    }
}
