/*
 * Turns LogRecords into single log4j lines and fans each record out to registered taps and
 * listeners. write formats the record as prefix, type name and a JSON object of its fields, then
 * logs it. It calls every tap under one shared lock and finally calls every listener without that
 * lock. error builds an ERROR record stamped with the session and sends it the same way at ERROR
 * level. Taps and listeners are static, process-wide registrations that last until removed.
 */
package com.veldemex.agenttesttoolkit.logging;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The toolkit's log: each record becomes one line in the game log, through the logger
 * {@value #LOGGER_NAME}, as {@code [DevToolkit] TYPE {"field":"value",...}}. Records are also
 * handed to the registered taps and listeners. Safe to call from any thread; it never throws.
 */
public final class ToolkitLog {

    /** The log4j logger name; {@link LogLineTap} ignores lines from it. */
    public static final String LOGGER_NAME = "DevToolkit";

    /** A consumer of every record written while it is registered (a bundle run's sink). */
    public interface Tap {
        void accept(LogRecord record);
    }

    /** Told of every record written while it is registered; called on the writing thread. */
    public interface RecordListener {
        void onRecord(LogRecord record);
    }

    private static final Logger LOGGER = LogManager.getLogger(LOGGER_NAME);
    /**
     * serializeNulls keeps null-valued fields as JSON null instead of dropping them;
     * disableHtmlEscaping leaves characters such as < and = literal in the line.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Copy-on-write lists let write iterate while other threads add or remove entries; each loop
     * sees the list as it was when the loop began.
     */
    private static final List<Tap> TAPS = new CopyOnWriteArrayList<Tap>();
    private static final List<RecordListener> LISTENERS = new CopyOnWriteArrayList<RecordListener>();
    /** Taps are called one record at a time, so a tap may keep its records in a plain list. */
    private static final Object TAP_LOCK = new Object();

    private ToolkitLog() {
    }

    /** Logs the record and hands it to every tap and listener; null is ignored. */
    public static void write(LogRecord record) {
        write(record, Level.INFO);
    }

    /**
     * Logs an {@link EventType#ERROR} record with {@code message} and, when not null,
     * {@code detail}.
     */
    public static void error(String message, String detail) {
        try {
            LogRecord record = LogRecord.of(EventType.ERROR);
            SessionStamp.apply(record);
            record.add("message", message);
            if (detail != null) {
                record.add("detail", detail);
            }
            // Logged at ERROR level; the record still reaches taps and listeners like any other.
            write(record, Level.ERROR);
        } catch (RuntimeException | LinkageError ignored) {
            // Errors are reported from catch blocks; reporting must not fail in turn.
        }
    }

    /** {@link #error(String, String)} without a detail. */
    public static void error(String message) {
        error(message, null);
    }

    /**
     * Adding the same tap twice registers it twice, so it receives each record twice and a single
     * removeTap leaves one registration.
     */
    public static void addTap(Tap tap) {
        if (tap != null) {
            TAPS.add(tap);
        }
    }

    public static void removeTap(Tap tap) {
        TAPS.remove(tap);
    }

    public static void addRecordListener(RecordListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void removeRecordListener(RecordListener listener) {
        LISTENERS.remove(listener);
    }

    /** The text after the logger's own prefix: {@code [DevToolkit] TYPE {json}}. */
    static String format(LogRecord record) {
        JsonObject json = new JsonObject();
        // Fields are copied in the map's iteration order; a null value becomes JSON null, for
        // example {"detail":null}.
        for (Map.Entry<String, String> field : record.getFields().entrySet()) {
            if (field.getValue() == null) {
                json.add(field.getKey(), JsonNull.INSTANCE);
            } else {
                json.addProperty(field.getKey(), field.getValue());
            }
        }
        // The pieces are joined by single spaces: the prefix, the event type's enum name, then the
        // compact JSON object.
        return LogLineTap.TOOLKIT_PREFIX + " " + record.getEventType().name() + " " + GSON.toJson(json);
    }

    private static void write(LogRecord record, Level level) {
        if (record == null) {
            return;
        }
        try {
            // format runs inside the try, so a failure while building the text also skips only the
            // log line.
            LOGGER.log(level, format(record));
        } catch (RuntimeException ignored) {
            // A broken log configuration must not stop the taps and listeners.
        }
        // The emptiness check avoids taking the lock when no tap is registered.
        if (!TAPS.isEmpty()) {
            // Holding TAP_LOCK for the whole loop serialises tap calls from different threads, so
            // taps never receive two records at once; a slow tap delays every writer while taps
            // exist.
            synchronized (TAP_LOCK) {
                for (Tap tap : TAPS) {
                    try {
                        tap.accept(record);
                    } catch (RuntimeException ignored) {
                        // One failing tap does not keep the record from the others.
                    }
                }
            }
        }
        // Listeners run outside the lock, so several writing threads may call the same listener at
        // once.
        for (RecordListener listener : LISTENERS) {
            try {
                listener.onRecord(record);
            } catch (RuntimeException ignored) {
                // As for taps.
            }
        }
    }
}
