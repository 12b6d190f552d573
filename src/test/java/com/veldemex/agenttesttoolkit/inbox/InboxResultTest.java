/*
 * Covers building and writing inbox answers and parsing request lines. InboxResult factories plus
 * with() extras are written by writeTo as <id>.result.json in a directory. InboxRequest.parse
 * decides whether a line is a runnable devtool command or a refusal with a reason constant. The
 * written helper requires writeTo to report success and leave no .tmp file before it reads the
 * JSON back.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InboxResultTest {

    @TempDir
    Path dir;

    private JsonObject written(InboxResult result, String id) throws IOException {
        // The .tmp file is only an intermediate, and none may remain once writeTo has returned
        // true.
        assertTrue(result.writeTo(dir.toFile()));
        assertFalse(new File(dir.toFile(), id + ".result.json.tmp").exists());
        return new JsonParser().parse(new String(Files.readAllBytes(
                dir.resolve(id + ".result.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void answersCarryTheRequestOutcomeAndTypedExtras() throws IOException {
        // The verb is lower-cased, so Assert becomes assert, while the request text keeps its case
        // and loses only the trailing newline.
        InboxRequest request = InboxRequest.parse("q1", "devtool Assert entity x present\n");
        // with() keeps each value's JSON type: 3 stays a number and true a boolean, while a null
        // value leaves the field out.
        JsonObject failed = written(InboxResult.failed(request, "commandFailed")
                .with("detail", "expected present").with("count", 3).with("late", true)
                .with("absent", null), "q1");
        assertEquals(1, failed.get("schemaVersion").getAsInt());
        assertEquals("q1", failed.get("id").getAsString());
        assertEquals("devtool Assert entity x present", failed.get("request").getAsString());
        assertEquals("assert", failed.get("verb").getAsString());
        assertEquals("failed", failed.get("outcome").getAsString());
        assertEquals("commandFailed", failed.get("reason").getAsString());
        assertEquals("expected present", failed.get("detail").getAsString());
        assertTrue(failed.get("count").getAsJsonPrimitive().isNumber());
        assertTrue(failed.get("late").getAsJsonPrimitive().isBoolean());
        assertFalse(failed.has("absent"));

        // An unreadable request keeps only its id; done has no reason.
        JsonObject done = written(InboxResult.done(InboxRequest.parse("q1", null)), "q1");
        assertEquals("done", done.get("outcome").getAsString());
        assertFalse(done.has("request") || done.has("verb") || done.has("reason"));
    }

    @Test
    void aRunAnswerIsDoneOnlyWhenNothingFailedOrStopped() {
        InboxRequest request = InboxRequest.parse("r", "devtool run smoke");
        // Only this call, with zero failures and 3 of 3 steps executed, is done. Otherwise a
        // failure gives stepsFailed and executing 1 of 3 gives stoppedEarly. The sender-lost flag
        // gives senderLost even with a failure and an early stop, and the stop flag gives
        // discardedOnServerStop.
        assertEquals("done", outcome(InboxResult.run(request, "smoke", "ab", 3, 0, 1, 1, 0, 3,
                false, 40L, false, false, null)));
        assertEquals("stepsFailed", reason(InboxResult.run(request, "smoke", "ab", 3, 1, 0, 0, 0,
                3, true, 40L, false, false, "assert")));
        assertEquals("stoppedEarly", reason(InboxResult.run(request, "smoke", "ab", 1, 0, 0, 0, 0,
                3, true, 40L, false, false, null)));
        assertEquals("senderLost", reason(InboxResult.run(request, "smoke", "ab", 1, 1, 0, 0, 0,
                3, true, 40L, true, false, null)));
        assertEquals("discardedOnServerStop", reason(InboxResult.run(request, "smoke", "ab", 1, 0,
                0, 0, 0, 3, true, 40L, false, true, null)));
    }

    @Test
    void requestLinesAreRefusedUnlessOneDevtoolLineWithAVerb() {
        // A null or blank body, a second line, or "devtool" with no verb is malformed. Any other
        // first word, even "/devtool" with its slash, is not a devtool request.
        assertEquals(InboxRequest.REASON_MALFORMED, InboxRequest.parse("a", null).getRefusal());
        assertEquals(InboxRequest.REASON_MALFORMED, InboxRequest.parse("a", "  \n").getRefusal());
        assertEquals(InboxRequest.REASON_MALFORMED,
                InboxRequest.parse("a", "devtool save\ndevtool save").getRefusal());
        assertEquals(InboxRequest.REASON_MALFORMED, InboxRequest.parse("a", "devtool").getRefusal());
        assertEquals(InboxRequest.REASON_NOT_DEVTOOL, InboxRequest.parse("a", "op Dev").getRefusal());
        assertEquals(InboxRequest.REASON_NOT_DEVTOOL,
                InboxRequest.parse("a", "/devtool save").getRefusal());
        // The leading byte-order mark and the CRLF are stripped and the inner double space is
        // kept. Only the verb is lower-cased.
        InboxRequest ok = InboxRequest.parse("a", "\uFEFFdevtool  RUN smoke\r\n");
        assertNull(ok.getRefusal());
        assertEquals("run", ok.getVerb());
        assertEquals("devtool  RUN smoke", ok.getCommandLine());
    }

    private String outcome(InboxResult result) {
        return field(result, "outcome");
    }

    private String reason(InboxResult result) {
        return field(result, "reason");
    }

    private String field(InboxResult result, String name) {
        try {
            return written(result, "r").get(name).getAsString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
