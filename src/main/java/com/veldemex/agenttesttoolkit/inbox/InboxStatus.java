/*
 * Writes status.json as a snapshot of the gate's opening: the operator, the opening time and world
 * tick, an optional world folder and the suspension state. The gate writes it when an opening is
 * made at local join and again on every suspend and resume, and removes it on close. listening and
 * suspended are always opposite, and suspendedUntilMillis appears only while suspended.
 */
package com.veldemex.agenttesttoolkit.inbox;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.InboxOpening;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * {@code status.json} in the inbox: present while the inbox is open, so an agent knows that
 * requests are read and for whom they run.
 */
public final class InboxStatus {

    /**
     * Written through InboxFiles.writeAtomically like the answers, so a reader never sees a
     * partial file.
     */
    static final String FILE = "status.json";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private InboxStatus() {
    }

    /**
     * Writes the status of {@code opening} into {@code directory}; a null folder or opening writes
     * nothing. A failure is only logged.
     *
     * @param worldFolder the save folder of the open world, or null
     */
    public static void write(File directory, InboxOpening opening, String worldFolder) {
        if (directory == null || opening == null) {
            return;
        }
        JsonObject status = new JsonObject();
        // Fixed here at 1, separate from InboxResult.SCHEMA_VERSION.
        status.addProperty("schemaVersion", 1);
        status.addProperty("listening", !opening.isSuspended());
        status.addProperty("operator", opening.getOperatorName());
        status.addProperty("operatorUuid", opening.getOperatorUuid().toString());
        status.addProperty("openedAtMillis", opening.getOpenedAtMillis());
        status.addProperty("openedWorldTick", opening.getOpenedWorldTick());
        if (worldFolder != null) {
            status.addProperty("world", worldFolder);
        }
        status.addProperty("suspended", opening.isSuspended());
        if (opening.isSuspended()) {
            // Present only while suspended; a resumed opening's rewrite drops it.
            status.addProperty("suspendedUntilMillis", opening.getSuspendedUntilMillis());
        }
        byte[] json = new GsonBuilder().setPrettyPrinting().create().toJson(status).getBytes(UTF8);
        // A failure is only logged; the caller is not told, since write returns nothing.
        if (!InboxFiles.writeAtomically(new File(directory, FILE), json)) {
            ToolkitLog.error("Inbox status could not be written", directory.getPath());
        }
    }

    /** Deletes the status file, so an agent sees that nothing reads the inbox any more. */
    static void remove(File directory) {
        if (directory == null) {
            return;
        }
        try {
            // deleteIfExists means a file that is already gone is no error. Runtime exceptions are
            // caught as well, so close always goes on to write its record.
            Files.deleteIfExists(new File(directory, FILE).toPath());
        } catch (IOException | RuntimeException e) {
            ToolkitLog.error("Inbox status could not be removed", String.valueOf(e));
        }
    }
}
