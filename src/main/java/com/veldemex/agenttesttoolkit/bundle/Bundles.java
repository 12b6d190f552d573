/*
 * Holds the one scheduler every bundle run shares, and a registry that maps bundle names to JSON
 * files in a "bundles" folder under the toolkit's config directory. The registry keeps nothing
 * between calls. get resolves the folder, checks the name, then reads and parses the file on every
 * call. names lists the folder afresh. Both therefore follow edits on disk, and both yield nothing
 * until the config directory is known.
 */
package com.veldemex.agenttesttoolkit.bundle;

import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The bundle engine's two shared parts: the one {@link BundleScheduler} and the registry of bundle files
 * in {@code config/devtool/bundles/}.
 */
public final class Bundles {

    /**
     * A single instance for the whole process, so RunSubCommand's check for a current execution
     * sees runs started from anywhere.
     */
    private static final BundleScheduler SCHEDULER = new BundleScheduler();

    private static final Registry REGISTRY = new Registry();

    private Bundles() {
    }

    /** The scheduler that runs every bundle on the server tick. */
    public static BundleScheduler scheduler() {
        return SCHEDULER;
    }

    /** The bundles in {@code config/devtool/bundles/}. */
    public static Registry registry() {
        return REGISTRY;
    }

    /**
     * Bundle files by name. Each lookup reads the file again, so an edited bundle runs as it now reads
     * and hashes as it now reads.
     */
    public static final class Registry {

        /** A name is a file name without {@code .json}: letters, digits, {@code _ - .}, not starting with a dot. */
        private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]*");

        private static final String SUFFIX = ".json";

        Registry() {
        }

        /** The bundle folder, or null before the configuration is loaded. */
        public File directory() {
            File config = ToolkitConfigLoader.getConfigDirectory();
            // The folder is derived on every call rather than stored, so a config directory that
            // is loaded later is picked up without rebuilding the registry.
            return config == null ? null : new File(config, "bundles");
        }

        /**
         * The bundle called {@code name}, or {@code null} when there is no such file or it cannot be read
         * as a bundle (that is logged as an error with the reason).
         */
        public BundleDefinition get(String name) {
            File directory = directory();
            // The name is checked against the pattern before any path is built. A name holding a
            // slash, or one starting with a dot such as "..", never matches, so a lookup stays
            // inside the bundle folder.
            if (name == null || directory == null || !NAME.matcher(name).matches()) {
                return null;
            }
            File file = new File(directory, name + SUFFIX);
            // A missing file, or a directory named like a bundle, counts as absent and is not
            // logged; only a file that exists but fails to read or parse is logged.
            if (!file.isFile()) {
                return null;
            }
            try {
                return BundleDefinition.parse(name, Files.readAllBytes(file.toPath()));
            } catch (IOException | RuntimeException unreadable) {
                ToolkitLog.error("Bundle file could not be read", file.getName() + ": " + unreadable.getMessage());
                return null;
            }
        }

        /** The names of the bundle files present, sorted. */
        public Collection<String> names() {
            File directory = directory();
            String[] files = directory == null ? null : directory.list();
            List<String> names = new ArrayList<String>();
            if (files != null) {
                for (String file : files) {
                    // For example, "smoke.json" gives "smoke" and "notes.txt" gives null.
                    // ".hidden.json" gives ".hidden", which the pattern then drops.
                    String name = file.endsWith(SUFFIX) ? file.substring(0, file.length() - SUFFIX.length()) : null;
                    if (name != null && NAME.matcher(name).matches()) {
                        names.add(name);
                    }
                }
            }
            // The listing is sorted so tab completion is stable whatever order directory.list
            // returns.
            Collections.sort(names);
            return names;
        }
    }
}
