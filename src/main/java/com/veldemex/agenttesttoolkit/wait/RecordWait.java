package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * A wait on one log record: a record of this type whose fields equal the
 * given values exactly.
 *
 * The wait listens to {@link ToolkitLog} from the moment it starts, so only
 * records logged after that can satisfy it.
 */
public final class RecordWait implements WaitCondition {

    public static final String KIND = "record";

    /** A field name in a record: a lowercase letter, then letters and digits. */
    private static final Pattern FIELD_NAME = Pattern.compile("[a-z][A-Za-z0-9]*");

    private final EventType type;
    private final Map<String, String> fields;
    private final LongSupplier serverTick;

    private static final class Match {
        final String type;
        // -1 when the record carried no readable worldTick.
        final long worldTick;

        Match(String type, long worldTick) {
            this.type = type;
            this.worldTick = worldTick;
        }
    }

    private final AtomicReference<Match> match = new AtomicReference<Match>();

    private final ToolkitLog.RecordListener listener = new ToolkitLog.RecordListener() {
        @Override
        public void onRecord(LogRecord record) {
            // Only the first match is kept.
            if (match.get() == null && matches(type, fields, record)) {
                // compareAndSet keeps the first match even when records arrive on several threads
                // at once.
                match.compareAndSet(null,
                        new Match(record.getEventType().name(), tickOf(record)));
            }
        }
    };
    private long seenTick = -1;
    private boolean listening;

    private RecordWait(EventType type, Map<String, String> fields, LongSupplier serverTick) {
        this.type = type;
        // Insertion order of the parsed pairs is kept, so waitedFor lists them as given.
        this.fields = Collections.unmodifiableMap(fields);
        this.serverTick = serverTick;
    }

    /**
     * Begins listening for a matching record.
     *
     * @throws IllegalArgumentException when the type is not a log record type,
     *         or a pair is not field=value naming one field once
     */
    public static RecordWait start(String typeName, List<String> pairs, LongSupplier serverTick) {
        RecordWait wait = new RecordWait(parseType(typeName), parseFields(pairs), serverTick);
        // Registered only after both parses succeed, so a bad argument leaves no listener behind.
        ToolkitLog.addRecordListener(wait.listener);
        wait.listening = true;
        return wait;
    }

    static EventType parseType(String name) {
        try {
            // Exact constant name, case included. A null name throws NullPointerException, which
            // is reported the same way.
            return EventType.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            throw new IllegalArgumentException("No record type " + name
                    + "; a type is written as in the log, such as SCREENSHOT.");
        }
    }

    static Map<String, String> parseFields(List<String> pairs) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            // eq is -1 without '=' and 0 for a leading '='. Both give an empty name, which the
            // pattern rejects.
            String name = eq <= 0 ? "" : pair.substring(0, eq);
            // Everything after the first '=' is the value, so "a=b=c" gives name a and value
            // "b=c".
            String value = eq <= 0 ? "" : pair.substring(eq + 1);
            if (!FIELD_NAME.matcher(name).matches() || value.isEmpty() || out.containsKey(name)) {
                throw new IllegalArgumentException("'" + pair
                        + "' is not a field=value word naming a field once, such as action=saved.");
            }
            out.put(name, value);
        }
        // An empty pair list gives an empty map, which matches any record of the type.
        return out;
    }

    /**
     * True when {@code record} is of {@code type} and carries every pair
     * exactly. Records marked side=CLIENT never match.
     */
    static boolean matches(EventType type, Map<String, String> fields, LogRecord record) {
        if (record.getEventType() != type) {
            return false;
        }
        Map<String, String> written = record.getFields();
        if ("CLIENT".equals(written.get("side"))) {
            return false;
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Plain string equality: "5" does not match "05", and an absent field never matches.
            if (!field.getValue().equals(written.get(field.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static long tickOf(LogRecord record) {
        String tick = record.getFields().get("worldTick");
        if (tick == null) {
            return -1;
        }
        try {
            return Long.parseLong(tick);
        } catch (NumberFormatException unreadable) {
            return -1;
        }
    }

    public String waitedFor() {
        // SCREENSHOT with action=saved gives "SCREENSHOT action=saved".
        StringBuilder out = new StringBuilder(type.name());
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.append(' ').append(field.getKey()).append('=').append(field.getValue());
        }
        return out.toString();
    }

    @Override
    public Poll poll(int elapsedTicks) {
        Match found = match.get();
        if (found == null) {
            return Poll.pending();
        }
        // A match without its own tick takes the server tick of the first
        // poll that sees it.
        if (found.worldTick < 0 && seenTick < 0 && serverTick != null) {
            // Set once, so later polls keep the tick of the first sighting.
            seenTick = serverTick.getAsLong();
        }
        return Poll.satisfied();
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public void ended() {
        // The flag makes a second ended() a no-op.
        if (listening) {
            listening = false;
            ToolkitLog.removeRecordListener(listener);
        }
    }

    @Override
    public String subject() {
        return "waitedFor=" + waitedFor();
    }

    @Override
    public void describe(LogRecord record) {
        record.add("waitedFor", waitedFor());
        Match found = match.get();
        if (found != null) {
            record.add("matchedType", found.type);
            // The record's own tick when it has one, else the tick it was
            // first seen at.
            long tick = found.worldTick >= 0 ? found.worldTick : seenTick;
            if (tick >= 0) {
                record.add("matchedTick", tick);
            }
        }
    }
}
