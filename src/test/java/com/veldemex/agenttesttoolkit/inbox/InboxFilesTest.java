/*
 * InboxFiles works on one inbox folder. pendingIds lists waiting request ids, claim reads a
 * request and leaves its text in a .claimed file, and writeAtomically replaces a file without
 * leaving its .tmp sibling behind.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InboxFilesTest {

    @TempDir
    Path dir;

    private void write(String name, String text) throws IOException {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pendingIdsAreRequestFilesInNameOrderAndNothingElse() throws IOException {
        write("b.request", "devtool save");
        write("a-1.request", "devtool save");
        write("status.json", "{}");
        write("paused.json", "{}");
        write("c.result.json", "{}");
        write("c.result.json.tmp", "{}");
        write("d.request.tmp", "devtool save");
        write("bad id.request", "devtool save");
        write("e.claimed", "devtool save");
        // Only .request files count, and not one whose id contains a space; status, paused,
        // result, temporary and claimed files are skipped, and the ids come back sorted by name.
        assertEquals(Arrays.asList("a-1", "b"), new InboxFiles(dir.toFile()).pendingIds());
    }

    @Test
    void aReusedIdIsADuplicateAndStaysUntaken() throws IOException {
        InboxFiles files = new InboxFiles(dir.toFile());
        write("x.request", "devtool save");
        assertEquals("devtool save", files.claim("x").getContent());
        // isAlreadyClaimed stays false after a first claim and turns true only once the same id is
        // offered again.
        assertFalse(files.isAlreadyClaimed("x"));

        write("x.request", "devtool assert other");
        // A second request under a used id gets null and does not replace x.claimed.
        assertNull(files.claim("x"));
        assertTrue(files.isAlreadyClaimed("x"));
        // The first request's claimed text is untouched.
        assertEquals("devtool save", new String(Files.readAllBytes(dir.resolve("x.claimed")),
                StandardCharsets.UTF_8));
        // An id that climbs out of the folder, or one with no request file, gives null.
        assertNull(files.claim("../x"));
        assertNull(files.claim("gone"));
    }

    @Test
    void writeAtomicallyReplacesAndLeavesNoTemporaryFile() throws IOException {
        File target = dir.resolve("paused.json").toFile();
        assertTrue(InboxFiles.writeAtomically(target, "one".getBytes(StandardCharsets.UTF_8)));
        assertTrue(InboxFiles.writeAtomically(target, "two".getBytes(StandardCharsets.UTF_8)));
        assertEquals("two", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(target.getPath() + ".tmp").exists());
        // A missing parent folder makes the write report false.
        assertFalse(InboxFiles.writeAtomically(dir.resolve("missing/paused.json").toFile(),
                new byte[0]));
    }
}
