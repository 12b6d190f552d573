/*
 * Test harness around Host. start creates a temporary game folder, lets the test seed files into
 * it, starts the host and collects every ToolkitLog record written from then on. chat and console
 * remember the size of host.output before sending a line and return only the lines added after it.
 * last searches the collected records from newest to oldest. All the start overloads lead to one
 * private start that fills in the flags they omit.
 */
package com.veldemex.agenttesttoolkit;

import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Host;

/** Test helper: the game started by the launcher in a fresh folder, with the records it writes. */
public final class Game {
    public final Host host;
    /**
     * Synchronized because records arrive on whichever thread writes them; iterating it needs the
     * list's lock, as last takes.
     */
    public final List<LogRecord> records = Collections.synchronizedList(new ArrayList<LogRecord>());
    /**
     * The index in host.output where the current command's output begins; chat and console both
     * set it.
     */
    private int outputMark;

    private Game(Host host) {
        this.host = host;
    }

    /** Starts the launcher; {@code before} may write files into the new game folder first. */
    public static Game start(boolean dedicated, java.util.function.Consumer<File> before) throws Exception {
        // baubles defaults to true and, through the next overload, join to false.
        return start(dedicated, true, before);
    }

    /** As {@link #start(boolean, java.util.function.Consumer)}, with or without the stand-in Baubles mod. */
    public static Game start(boolean dedicated, boolean baubles, java.util.function.Consumer<File> before)
            throws Exception {
        return start(dedicated, baubles, false, before);
    }

    /** As above; {@code join}: a client in the process joins the dedicated server from loopback as Dev. */
    public static Game start(boolean dedicated, boolean baubles, boolean join, java.util.function.Consumer<File> before)
            throws Exception {
        // menu is false for every public start except atMenu.
        return start(dedicated, false, baubles, join, before);
    }

    /** The client at the main menu, no world; {@code dedicated}: the launcher's dedicated server runs beside it. */
    public static Game atMenu(boolean dedicated, java.util.function.Consumer<File> before) throws Exception {
        // Always has baubles; join follows dedicated, so the client joins only when a dedicated
        // server runs.
        return start(dedicated, true, true, dedicated, before);
    }

    private static Game start(boolean dedicated, boolean menu, boolean baubles, boolean join,
            java.util.function.Consumer<File> before) throws Exception {
        File dir = Files.createTempDirectory("game").toFile();
        if (before != null) {
            before.accept(dir);
        }
        // A temporary listener catches records written while the host starts, since the Game and
        // its records list do not exist yet.
        List<LogRecord> early = Collections.synchronizedList(new ArrayList<LogRecord>());
        ToolkitLog.RecordListener listener = early::add;
        ToolkitLog.addRecordListener(listener);
        Game game = new Game(Host.start(dir, dedicated, menu, baubles, join));
        // Start-up records are moved into records, then the temporary listener is swapped for one
        // that appends to records directly.
        game.records.addAll(early);
        ToolkitLog.removeRecordListener(listener);
        ToolkitLog.addRecordListener(game.records::add);
        return game;
    }

    public static Game start() throws Exception {
        // A non-dedicated game with nothing prepared.
        return start(false, null);
    }

    /** Writes a text file, making its folders. */
    public static void write(File file, String text) {
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure surfaces unchecked, so the helper can be called from a lambda such
            // as the before callback.
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the bundle {@code name} into the bundles folder of a game folder. */
    public static void bundle(File gameDir, String name, String json) {
        write(new File(gameDir, "config/devtool/bundles/" + name + ".json"), json);
    }

    /** Types a chat line as the local player and returns what the game printed for it. */
    public List<String> chat(String line) {
        // The mark is taken before the line is sent, so everything printed while handling it is
        // included.
        outputMark = host.output.size();
        host.chat(line);
        return since();
    }

    /** Types a console line and returns what the game printed for it. */
    public List<String> console(String line) {
        outputMark = host.output.size();
        host.console(line);
        return since();
    }

    private List<String> since() {
        synchronized (host.output) {
            // Copied under the output list's lock, so the returned list stays fixed while the game
            // prints more.
            return new ArrayList<String>(host.output.subList(outputMark, host.output.size()));
        }
    }

    /** The last record of a type, or null. */
    public LogRecord last(String type) {
        synchronized (records) {
            // Scanning from the end, the first match is the newest record of that type; types are
            // compared by enum name.
            for (int i = records.size() - 1; i >= 0; i--) {
                if (records.get(i).getEventType().name().equals(type)) {
                    return records.get(i);
                }
            }
        }
        return null;
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Advances the host one tick per step; a count of 0 does nothing.
            host.tick();
        }
    }
}
