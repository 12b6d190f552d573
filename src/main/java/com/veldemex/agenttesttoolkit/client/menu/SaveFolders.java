/*
 * Turns a world name into the save folder name that launchIntegratedServer receives, and tests
 * whether that folder is free. The existence test is supplied by the caller as a predicate, so
 * this class never touches the file system itself.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The save folder a new world gets from its name, as the game's create-world screen makes it: a
 * name the file system of some players cannot hold as a folder (a reserved device name) is
 * wrapped in underscores. A taken folder is not renamed; the caller refuses instead.
 */
final class SaveFolders
{
    /** Device names Windows reserves, in any case and with or without an extension. */
    static final List<String> RESERVED = Collections.unmodifiableList(Arrays.asList(
        "CON", "COM", "PRN", "AUX", "CLOCK$", "NUL",
        "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"));

    private SaveFolders() {}

    /** The folder name launchIntegratedServer gets for a world name already checked as one word. */
    static String folderFor(String worldName)
    {
        // The name is upper-cased with Locale.ROOT and matched whole against the list. For
        // example, "con" and "Con" both become "_con_", while "console" is returned unchanged.
        return RESERVED.contains(worldName.toUpperCase(Locale.ROOT)) ? "_" + worldName + "_" : worldName;
    }

    /** Whether no save folder by that name exists yet. */
    static boolean isFree(String folder, Predicate<String> exists)
    {
        // A folder counts as free exactly when the caller's predicate says it does not exist.
        return !exists.test(folder);
    }
}
