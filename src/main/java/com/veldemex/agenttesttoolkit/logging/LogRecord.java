/*
 * Builds one log record. `of` fixes the type, and the `add` overloads turn each value into a
 * string and return the record, so calls can be chained. Position helpers add three fields with X,
 * Y and Z suffixes, and `decimal` formats doubles for `addDecimal`. `getFields` exposes the result
 * in insertion order for the code that writes the line.
 */
package com.veldemex.agenttesttoolkit.logging;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One toolkit log record: a type and its fields in the order they were added. Every value is
 * kept as a string (or null); adding a key again replaces its value in place.
 */
public final class LogRecord {

    private final EventType eventType;
    /**
     * Re-adding a key keeps its first position: adding a=1, then b=2, then a=3 gives a=3, b=2.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private LogRecord(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * @throws IllegalArgumentException when {@code type} is null
     */
    public static LogRecord of(EventType type) {
        if (type == null) {
            throw new IllegalArgumentException("a record needs a type");
        }
        return new LogRecord(type);
    }

    /** Adds a text field; a null value is kept and written as JSON null. */
    public LogRecord add(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public LogRecord add(String key, int value) {
        return add(key, Integer.toString(value));
    }

    public LogRecord add(String key, long value) {
        return add(key, Long.toString(value));
    }

    public LogRecord add(String key, boolean value) {
        return add(key, Boolean.toString(value));
    }

    /**
     * Adds a decimal with at most four places and no trailing zeros, with a dot: 5.0 gives "5",
     * 0.10000000149 gives "0.1". NaN and the infinities are written as Java names them.
     */
    public LogRecord addDecimal(String key, double value) {
        return add(key, decimal(value));
    }

    /** Adds {@code keyX}, {@code keyY} and {@code keyZ}; a plain {@code key} field is left alone. */
    public LogRecord addBlockPos(String key, int x, int y, int z) {
        // For example, `addBlockPos("pos", 1, 2, 3)` adds posX=1, posY=2 and posZ=3.
        add(key + "X", x);
        add(key + "Y", y);
        return add(key + "Z", z);
    }

    /** Adds {@code keyX}, {@code keyY} and {@code keyZ} as decimals (see {@link #addDecimal}). */
    public LogRecord addEntityPos(String key, double x, double y, double z) {
        addDecimal(key + "X", x);
        addDecimal(key + "Y", y);
        return addDecimal(key + "Z", z);
    }

    /** @return the fields in insertion order, read-only; values may be null */
    public Map<String, String> getFields() {
        // A read-only view rather than a copy, so fields added later show through it.
        return Collections.unmodifiableMap(fields);
    }

    public EventType getEventType() {
        return eventType;
    }

    static String decimal(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            // These come out as "NaN", "Infinity" and "-Infinity".
            return Double.toString(value);
        }
        // -0.00001 rounds to zero, which is written "0", never "-0" or "0.0000".
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(4, BigDecimal.ROUND_HALF_UP);
        if (rounded.signum() == 0) {
            return "0";
        }
        // `toPlainString` avoids an exponent: 1200.0 strips to 1.2E+3 but is written "1200".
        return rounded.stripTrailingZeros().toPlainString();
    }
}
