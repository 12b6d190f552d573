/*
 * Loads the config into a temporary folder, which yields devtool/devtool.cfg. It then edits that
 * file on disk and checks that the next get() sees the edit without another load.
 */
package com.veldemex.agenttesttoolkit.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolkitConfigLoaderTest {

    @TempDir
    Path configFolder;

    @Test
    void rereadsTheFileWhenItChanges() throws Exception {
        ToolkitConfigLoader.load(configFolder.toFile());
        File dir = ToolkitConfigLoader.getConfigDirectory();
        File file = new File(dir, "devtool.cfg");
        assertEquals(new File(configFolder.toFile(), "devtool"), dir);
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        // The edit the inbox refusal asks for, plus an out-of-range number.
        String edited = written.replace("B:enabled=false", "B:enabled=true")
                .replace("I:maxNbtOutputLength=256", "I:maxNbtOutputLength=1");
        Files.write(file.toPath(), edited.getBytes(StandardCharsets.UTF_8));
        // The modification time is pushed two seconds ahead so the change is seen as newer even if
        // the write lands within the timestamp resolution of the first one.
        assertTrue(file.setLastModified(file.lastModified() + 2000));

        assertTrue(ToolkitConfigLoader.get().isInboxEnabled());
        // The out-of-range 1 comes back as 16 rather than being kept.
        assertEquals(16, ToolkitConfigLoader.get().getMaxNbtOutputLength());
        // An option that was not edited keeps its value after the reread.
        assertFalse(ToolkitConfigLoader.get().isInboxOpenOnLocalJoin());
    }
}
