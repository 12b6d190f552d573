package com.veldemex.agenttesttoolkit.results;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Builds and writes the bundle result file.
 *
 * <p>The file carries the bundle name, hash, start/end ticks, the assertion,
 * failure, marker, checkpoint, await, step and tolerated records, and the
 * end-of-bundle summary fields. Its name identifies the bundle and its start
 * tick.
 */
public final class BundleResultWriter {

    /**
     * Version of the result-file schema, written under {@code schemaVersion}.
     */
    public static final int SCHEMA_VERSION = 1;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private BundleResultWriter() {
    }

    /**
     * Writes the result file for a finished run.
     *
     * @param directory  the results directory
     * @param execution  the finished run
     * @param records    every record collected during the run, in order
     * @param operatorAtStart the bound operator name when the run started, or
     *                   {@code null}
     * @return the written file name, or {@code null} when writing failed
     */
    public static String write(File directory, BundleExecution execution, List<LogRecord> records,
            String operatorAtStart, Long startedAtMillis, String world) {
        JsonObject json = render(execution, records, operatorAtStart, startedAtMillis, world);
        // The name is the bundle name and its start tick, for example bundle smoke starting at
        // tick 1200 gives smoke-1200.json. The tick is 0 when no start tick was recorded. A rerun
        // with the same name and tick overwrites the earlier file.
        String name = execution.getBundleName() + "-" + startTick(records) + ".json";
        File file = new File(directory, name);
        try {
            // mkdirs also creates missing parents. If it fails, the error goes through the
            // IOException handler below.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("could not create " + directory.getAbsolutePath());
            }
            String content = new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(json);
            // The encoding is fixed to UTF-8, so the platform default never applies.
            Files.write(file.toPath(), content.getBytes(UTF8));
            return file.getName();
        } catch (IOException ex) {
            ToolkitLog.error("Bundle result could not be written", file.getName() + ": " + ex.getMessage());
            return null;
        } catch (RuntimeException ex) {
            // Unchecked failures are logged too so they do not escape to the caller.
            ToolkitLog.error("Bundle result could not be written", file.getName() + ": "
                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return null;
        }
    }

    /** Renders the in-memory result object. */
    static JsonObject render(BundleExecution execution, List<LogRecord> records, String operatorAtStart,
            Long startedAtMillis, String world) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", Integer.valueOf(SCHEMA_VERSION));
        root.addProperty("bundle", execution.getBundleName());
        root.addProperty("hash", execution.getHash());
        if (startedAtMillis != null) {
            root.addProperty("startedAtMillis", startedAtMillis);
        }
        if (world != null) {
            root.addProperty("world", world);
        }

        JsonArray assertions = new JsonArray();
        JsonArray errors = new JsonArray();
        JsonArray marks = new JsonArray();
        JsonArray checkpoints = new JsonArray();
        JsonArray awaits = new JsonArray();
        JsonArray stepsFailed = new JsonArray();
        JsonArray toleratedSteps = new JsonArray();
        // Taken from the first record that carries a session field.
        String sessionAtStart = null;
        // Starts as the operator bound when the run began. Each OPERATOR record replaces it: the
        // bound action sets the record's name, and any other action clears it. The last one wins.
        String operatorAtEnd = operatorAtStart;

        for (LogRecord record : records) {
            Map<String, String> fields = record.getFields();
            if (sessionAtStart == null && fields.containsKey("session")) {
                sessionAtStart = fields.get("session");
            }
            switch (record.getEventType()) {
                case BUNDLE_START:
                    // Ticks are copied as strings, like every field. Only the first BUNDLE_START,
                    // the run's own, sets these values; a nested run's comes later and is skipped.
                    if (root.has("startTick")) {
                        break;
                    }
                    root.addProperty("startTick", fields.get("worldTick"));
                    copy(root, fields, "channel");
                    copy(root, fields, "caller");
                    copy(root, fields, "requestId");
                    break;
                case BUNDLE_END:
                    root.addProperty("endTick", fields.get("worldTick"));
                    copy(root, fields, "executed");
                    copy(root, fields, "failed");
                    copy(root, fields, "tolerated");
                    copy(root, fields, "toleratedBuiltIn");
                    copy(root, fields, "toleratedDeclared");
                    copy(root, fields, "total");
                    copy(root, fields, "stoppedEarly");
                    copy(root, fields, "durationTicks");
                    copy(root, fields, "senderLost");
                    copy(root, fields, "reason");
                    copy(root, fields, "discardedOnServerStop");
                    break;
                case ASSERT:
                    assertions.add(object(fields));
                    break;
                case ERROR:
                    errors.add(object(fields));
                    break;
                case MARK:
                    marks.add(object(fields));
                    break;
                case CHECKPOINT:
                    checkpoints.add(object(fields));
                    break;
                case AWAIT:
                    awaits.add(object(fields));
                    break;
                case BUNDLE_STEP:
                    stepsFailed.add(object(fields));
                    break;
                case TOLERATED:
                    toleratedSteps.add(object(fields));
                    break;
                case OPERATOR:
                    operatorAtEnd = "bound".equals(fields.get("action")) ? fields.get("name") : null;
                    break;
                default:
                    break;
            }
        }

        // Session and operator are left out entirely when unknown, rather than written as null.
        if (sessionAtStart != null) {
            root.addProperty("session", sessionAtStart);
        }
        if (operatorAtEnd != null) {
            root.addProperty("operator", operatorAtEnd);
        }
        // These arrays are always present, even when empty.
        root.add("assertions", assertions);
        root.add("failures", errors);
        root.add("markers", marks);
        root.add("checkpoints", checkpoints);
        root.add("awaits", awaits);
        root.add("toleratedSteps", toleratedSteps);
        // Steps are only included when any were recorded.
        if (stepsFailed.size() > 0) {
            root.add("steps", stepsFailed);
        }
        return root;
    }

    /**
     * Returns the worldTick of the first BUNDLE_START that has one, or "0".
     */
    private static String startTick(List<LogRecord> records) {
        for (LogRecord record : records) {
            if (record.getEventType() == EventType.BUNDLE_START) {
                String tick = record.getFields().get("worldTick");
                if (tick != null) {
                    return tick;
                }
            }
        }
        return "0";
    }

    /**
     * Keys missing from the record are left out of the result. A key present with a null value is
     * written as JSON null.
     */
    private static void copy(JsonObject into, Map<String, String> fields, String key) {
        if (fields.containsKey(key)) {
            into.addProperty(key, fields.get(key));
        }
    }

    /**
     * Every field is copied as a string property, in the map's iteration order.
     */
    private static JsonObject object(Map<String, String> fields) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            object.addProperty(field.getKey(), field.getValue());
        }
        return object;
    }
}
