/*
 * Builds one Gson object from the request's id, line and verb plus an outcome and an optional
 * reason; callers chain with to add fields, and writeTo saves it as pretty-printed UTF-8 through
 * InboxFiles.writeAtomically. done, failed and refused differ only in the outcome, while run
 * derives the outcome from the bundle counters. The poller writes refusals and internal errors
 * this way, and handlers write the rest.
 */
package com.veldemex.agenttesttoolkit.inbox;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;
import java.nio.charset.Charset;

/**
 * The answer to one inbox request: a small JSON object written as {@code <id>.result.json}
 * through a temporary file and a move, so a reader never sees half of it.
 */
public final class InboxResult {

    /** Written into every answer, so readers can tell the layout apart. */
    static final int SCHEMA_VERSION = 1;
    static final String SUFFIX = ".result.json";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final JsonObject root = new JsonObject();

    /**
     * id is always set, because writeTo builds the file name from it.
     */
    private InboxResult(InboxRequest request, String outcome, String reason) {
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("id", request.getId());
        // Absent when the request file could not be read.
        if (request.getCommandLine() != null) {
            root.addProperty("request", request.getCommandLine());
        }
        if (request.getVerb() != null) {
            root.addProperty("verb", request.getVerb());
        }
        root.addProperty("outcome", outcome);
        if (reason != null) {
            root.addProperty("reason", reason);
        }
    }

    /** The request ran and succeeded. */
    public static InboxResult done(InboxRequest request) {
        return new InboxResult(request, "done", null);
    }

    /** The request ran, or was meant to, and failed for {@code reason}. */
    public static InboxResult failed(InboxRequest request, String reason) {
        return new InboxResult(request, "failed", reason);
    }

    /** The request was not run, for {@code reason}. */
    public static InboxResult refused(InboxRequest request, String reason) {
        return new InboxResult(request, "refused", reason);
    }

    /**
     * The answer to a {@code run} request once its bundle has ended: {@code done} when no step
     * failed and the run went to its end, otherwise {@code failed} with the first reason of
     * {@code discardedOnServerStop}, {@code senderLost}, {@code stepsFailed} or
     * {@code stoppedEarly}; the counts are always written.
     */
    public static InboxResult run(InboxRequest request, String bundle, String hash, int executed,
            int failed, int tolerated, int toleratedBuiltIn, int toleratedDeclared, int total,
            boolean stoppedEarly, long durationTicks, boolean senderLost, boolean discarded,
            String firstFailure) {
        // The first reason wins: discarded beats senderLost, which beats failed steps, which beats
        // stoppedEarly. Example: failed 2 with stoppedEarly true gives stepsFailed. Tolerated
        // counts never change the outcome.
        String reason = discarded ? "discardedOnServerStop"
                : senderLost ? "senderLost"
                : failed > 0 ? "stepsFailed"
                : stoppedEarly ? "stoppedEarly" : null;
        // A null firstFailure is left out by with.
        return new InboxResult(request, reason == null ? "done" : "failed", reason)
                .with("bundle", bundle)
                .with("hash", hash)
                .with("executed", executed)
                .with("failed", failed)
                .with("tolerated", tolerated)
                .with("toleratedBuiltIn", toleratedBuiltIn)
                .with("toleratedDeclared", toleratedDeclared)
                .with("total", total)
                .with("stoppedEarly", stoppedEarly)
                .with("durationTicks", durationTicks)
                .with("senderLost", senderLost)
                .with("discardedOnServerStop", discarded)
                .with("firstFailure", firstFailure);
    }

    /**
     * Adds one field. Numbers and booleans stay JSON types, anything else is written as its
     * text, and null leaves the field out.
     */
    public InboxResult with(String name, Object value) {
        // The int, long and boolean arguments of run arrive boxed, so they land in these branches
        // and stay JSON numbers and booleans.
        if (value instanceof Number) {
            root.addProperty(name, (Number) value);
        } else if (value instanceof Boolean) {
            root.addProperty(name, (Boolean) value);
        } else if (value != null) {
            root.addProperty(name, value.toString());
        }
        return this;
    }

    /** Writes {@code <id>.result.json} into {@code directory}; returns whether it got there. */
    public boolean writeTo(File directory) {
        if (directory == null) {
            return false;
        }
        // The file name uses the id property set in the constructor, so it always matches the
        // request.
        String id = root.get("id").getAsString();
        byte[] json = new GsonBuilder().setPrettyPrinting().create().toJson(root).getBytes(UTF8);
        // An earlier answer with the same id is replaced.
        if (!InboxFiles.writeAtomically(new File(directory, id + SUFFIX), json)) {
            ToolkitLog.error("Inbox result could not be written", id + " in " + directory.getPath());
            return false;
        }
        return true;
    }
}
