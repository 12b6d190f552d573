/*
 * Builds the JSON result record for one menu step and writes it to a file named after the request
 * id. The factories `done`, `failed` and `refused` fill the fixed fields, `with` then adds
 * step-specific fields and can be chained, and `writeTo` saves the record last. The record is
 * pretty-printed as UTF-8 into a `.tmp` file and then moved onto the final name, so readers of
 * that name see whole content when the move is atomic. A failed write is logged and returns false
 * instead of throwing.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The result record of a menu step: a small JSON object written to a temporary file and
 * moved into place.
 */
final class MenuResult
{
    static final int SCHEMA_VERSION = 1;
    static final String SUFFIX = ".result.json";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final JsonObject root = new JsonObject();

    /**
     * The request line and step are left out when null, as for a request whose content could not
     * be read.
     */
    private MenuResult(MenuRequest request, String outcome, String reason)
    {
        this.root.addProperty("schemaVersion", SCHEMA_VERSION);
        this.root.addProperty("id", request.getId());
        // Absent when the request file could not be read.
        if (request.getLine() != null)
        {
            this.root.addProperty("request", request.getLine());
        }
        if (request.getStep() != null)
        {
            this.root.addProperty("step", request.getStep());
        }
        this.root.addProperty("outcome", outcome);
        if (reason != null)
        {
            this.root.addProperty("reason", reason);
        }
    }

    /** Creates a success record. */
    static MenuResult done(MenuRequest request)
    {
        return new MenuResult(request, "done", null);
    }

    /** Creates a failure record. */
    static MenuResult failed(MenuRequest request, String reason)
    {
        return new MenuResult(request, "failed", reason);
    }

    /** Creates a refusal record. */
    static MenuResult refused(MenuRequest request, String reason)
    {
        return new MenuResult(request, "refused", reason);
    }

    /** Adds one result field. */
    MenuResult with(String name, Object value)
    {
        // Numbers and booleans keep their JSON types, and any other value is stored through
        // `toString`. A null value adds nothing, and a repeated name replaces the earlier value,
        // including a fixed field.
        if (value instanceof Number)
        {
            this.root.addProperty(name, (Number) value);
        }
        else if (value instanceof Boolean)
        {
            this.root.addProperty(name, (Boolean) value);
        }
        else if (value != null)
        {
            this.root.addProperty(name, value.toString());
        }
        return this;
    }

    /** Writes the record into the directory; returns whether it got there. */
    boolean writeTo(File directory)
    {
        if (directory == null)
        {
            return false;
        }
        String id = this.root.get("id").getAsString();
        // For id `a1`, the target is `a1.result.json` and the temporary file is
        // `a1.result.json.tmp`.
        File target = new File(directory, id + SUFFIX);
        File temporary = new File(directory, id + SUFFIX + ".tmp");
        try
        {
            Files.write(temporary.toPath(), new GsonBuilder().setPrettyPrinting()
                .create().toJson(this.root).getBytes(UTF8));
            try
            {
                // `REPLACE_EXISTING` lets a later write for the same id overwrite an earlier
                // result.
                Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
            catch (AtomicMoveNotSupportedException notAtomic)
            {
                // This falls back to a plain move when the file system cannot move atomically.
                Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            ToolkitLog.error("Menu step result could not be written", id + ": " + e);
            try
            {
                // Deleting the temporary file keeps a half-written `.tmp` from staying behind.
                // Errors here are ignored, because the write has already failed and been logged.
                Files.deleteIfExists(temporary.toPath());
            }
            catch (IOException | RuntimeException ignored)
            {
            }
            return false;
        }
    }
}
