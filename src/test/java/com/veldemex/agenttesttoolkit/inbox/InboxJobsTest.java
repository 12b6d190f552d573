/*
 * Drives the inbox and local-join jobs end to end on a started Game. Each test writes a
 * devtool.cfg, drops request files into config/devtool/inbox and ticks the server so the poller
 * reads them. It then checks the .result.json answers, chat lines, INBOX and OP log records and
 * the state of InboxGate. All helpers read the single game field, so file, request, result, poll
 * and await work only after Game.start has assigned it. poll isolates what one poller pass
 * printed, and await ticks with real-time sleeps until a log record reaches an expected field
 * value.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static com.veldemex.agenttesttoolkit.Game.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The inbox and local-join jobs, through the launcher as a user runs them. */
class InboxJobsTest {

    /**
     * Assigned by each test's Game.start call and null until then, which the after-each hook has
     * to tolerate when a test fails before starting.
     */
    private Game game;

    @AfterEach
    void stop() {
        // Skips the stop when start never completed or the host has no server, as after the
        // dedicated-server test has already stopped it.
        if (game != null && game.host.server != null) {
            game.host.stop();
        }
    }

    /** Writes {@code config/devtool/devtool.cfg} with the given lines under {@code inbox}, and any extra files. */
    private static Consumer<File> setUp(String[] inbox, String... pathAndText) {
        // Game.start is handed this consumer with the game directory. Each inbox line is indented
        // inside an inbox block, so inbox("B:enabled=true") becomes "inbox {\n
        // B:enabled=true\n}\n".
        return dir -> {
            StringBuilder cfg = new StringBuilder("inbox {\n");
            for (String line : inbox) {
                cfg.append("    ").append(line).append('\n');
            }
            write(new File(dir, "config/devtool/devtool.cfg"), cfg.append("}\n").toString());
            // Extras come as path, text pairs relative to the game directory. A trailing odd
            // element has no text and is skipped by the i + 1 bound.
            for (int i = 0; i + 1 < pathAndText.length; i += 2) {
                write(new File(dir, pathAndText[i]), pathAndText[i + 1]);
            }
        };
    }

    /**
     * An empty call yields an empty inbox block, leaving enabled unset, which the disabled test
     * relies on.
     */
    private static String[] inbox(String... lines) {
        return lines;
    }

    /**
     * Resolves against config/devtool in the running game's directory, where the inbox, results
     * and local-join files live.
     */
    private File file(String path) {
        return new File(game.host.gameDir, "config/devtool/" + path);
    }

    /**
     * The file's base name is the request id that the answer echoes, and the body is one command
     * line.
     */
    private void request(String id, String line) {
        write(file("inbox/" + id + ".request"), line + "\n");
    }

    private JsonObject result(String id) throws IOException {
        return json("inbox/" + id + ".result.json");
    }

    /**
     * A missing file throws an IOException from readAllBytes. This is how a test notices an answer
     * that was never written.
     */
    private JsonObject json(String path) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** Ticks until the poller has read the inbox once more; returns what the game printed meanwhile. */
    private List<String> poll() {
        // Lines printed before this index belong to earlier steps and are left out of the returned
        // slice.
        int mark = game.host.output.size();
        // One full poller interval ensures the inbox is read at least once more.
        game.ticks(InboxPoller.INTERVAL_TICKS);
        // Copies the tail under the list's own lock, so the slice is not read while the list is
        // being appended to, and later output cannot change the copy.
        synchronized (game.host.output) {
            return new ArrayList<String>(game.host.output.subList(mark, game.host.output.size()));
        }
    }

    /** Ticks (10 ms apart: a client's leave waits out real time too) until the last {@code type} has {@code field=value}. */
    private LogRecord await(String type, String field, String value) throws InterruptedException {
        // Up to 1000 rounds of one tick plus 10 ms, about ten seconds of real time at least,
        // before giving up.
        for (int i = 0; i < 1000; i++) {
            LogRecord last = game.last(type);
            // Only the latest record of the type counts, so an earlier match that was since
            // superseded does not end the wait.
            if (last != null && value.equals(last.getFields().get(field))) {
                return last;
            }
            game.ticks(1);
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type + " with " + field + "=" + value);
    }

    @Test
    void requestsAreAnsweredWhileTheInboxIsOpen() throws Exception {
        // early.request exists before the inbox opens, so opening refuses it with reason
        // placedBeforeOpen rather than running it.
        game = Game.start(false, setUp(inbox("B:enabled=true"), "config/devtool/inbox/early.request", "devtool save"));
        assertTrue(game.chat("/devtool inbox open")
                .contains("[Dev] [DevToolkit] 1 request(s) written before opening were refused, not run."));
        assertEquals("placedBeforeOpen", result("early").get("reason").getAsString());
        assertTrue(file("inbox/status.json").isFile());

        // Three requests in one poll: a save that succeeds, an assert that fails because Dev is
        // not in dimension 1, and a bare "devtool" with no verb.
        request("save", "devtool save");
        request("check", "devtool assert player Dev dimension 1");
        request("bad", "devtool");
        List<String> printed = poll();
        assertEquals("done", result("save").get("outcome").getAsString());
        assertEquals("failed", result("check").get("outcome").getAsString());
        assertEquals("commandFailed", result("check").get("reason").getAsString());
        // A failed command's answer also carries a detail field, and the requester gets a chat
        // line naming the verb.
        assertTrue(result("check").has("detail"));
        assertTrue(printed.stream().anyMatch(l -> l.startsWith("[Dev] [DevToolkit] Inbox request 'assert' failed: ")),
                printed.toString());
        assertEquals("malformed", result("bad").get("reason").getAsString());

        // Reusing the id save after its answer exists is refused as duplicateId, which shows only
        // in the INBOX log record.
        request("save", "devtool save");
        poll();
        assertEquals("duplicateId", game.last("INBOX").getFields().get("reason"));

        assertTrue(game.chat("/devtool inbox status").contains("[Dev] [DevToolkit] Inbox open for Dev."));
        assertTrue(game.chat("/devtool inbox close").contains("[Dev] [DevToolkit] Inbox closed."));
        // Closing removes the status.json that opening wrote.
        assertFalse(file("inbox/status.json").exists());
    }

    @Test
    void aRunRequestIsAnsweredWhenTheRunEndsWithOnlyItsOwnRecords() throws Exception {
        // check runs a save then a failing assert, while fine runs a passing assert then two
        // saves.
        game = Game.start(false, setUp(inbox("B:enabled=true"), "config/devtool/bundles/check.json",
                "{\"steps\": [\"devtool save\", \"devtool assert player Dev dimension 1\"]}",
                "config/devtool/bundles/fine.json",
                "{\"steps\": [\"devtool assert player Dev dimension 0\", \"devtool save\", \"devtool save\"]}"));
        game.chat("/devtool inbox open");
        request("run", "devtool run check");
        request("twin", "devtool run fine");
        // After one poll the run request has started its bundle but not finished it, so no answer
        // exists yet.
        poll();
        assertFalse(file("inbox/run.result.json").exists());
        // Five more ticks let both bundles end. The answer then reports 2 steps executed and 1
        // failed, and names a file in results/ tagged with its requestId.
        game.ticks(5);
        JsonObject run = result("run");
        assertEquals("stepsFailed", run.get("reason").getAsString());
        assertEquals(2, run.get("executed").getAsInt());
        assertEquals(1, run.get("failed").getAsInt());
        assertEquals("run", json("results/" + run.get("resultFile").getAsString()).get("requestId").getAsString());
        // Each run's result file holds only its own records: twin has its single assertion and no
        // steps array, even though the two runs overlapped.
        JsonObject twin = json("results/" + result("twin").get("resultFile").getAsString());
        assertEquals("twin", twin.get("requestId").getAsString());
        assertEquals(1, twin.getAsJsonArray("assertions").size());
        assertFalse(twin.has("steps"), twin.toString());
    }

    @Test
    void openIsRefusedWhenDisabledFromABundleAndFromTheConsole() throws Exception {
        // No inbox lines means enabled is unset, so chat, the console and a bundle step are all
        // refused.
        game = Game.start(false, setUp(inbox(), "config/devtool/bundles/opener.json",
                "{\"steps\": [\"devtool inbox open\"]}"));
        assertTrue(game.chat("/devtool inbox open").contains("[Dev] [DevToolkit] The inbox is disabled. "
                + "In config/devtool/devtool.cfg set B:enabled=true under inbox, then reload."));
        assertTrue(game.console("devtool inbox open").contains("[DevToolkit] The inbox is opened by a player, in chat."));
        // The bundle's open step is refused only as the run proceeds, so the test waits for the
        // INBOX record with reason fromBundle.
        game.chat("/devtool run opener");
        await("INBOX", "reason", "fromBundle");
        assertFalse(InboxGate.isOpen());
    }

    @Test
    void theOperatorLeavingClosesTheInbox() throws Exception {
        game = Game.start(false, setUp(inbox("B:enabled=true")));
        game.chat("/devtool inbox open");
        // After this call with Dev's player, the last INBOX record must show operatorLeft and the
        // gate must be shut.
        game.host.server.func_184103_al().func_72367_e(game.host.player("Dev"));
        assertEquals("operatorLeft", game.last("INBOX").getFields().get("reason"));
        assertFalse(InboxGate.isOpen());
    }

    @Test
    void aReconnectSuspendsTheInboxAndTheReturnResumesIt() throws Exception {
        game = Game.start(true, true, true,
                setUp(inbox("B:enabled=true", "B:openOnLocalJoin=true", "B:localJoinOperator=true")));
        // While Dev is away the inbox is suspended rather than closed, and Dev's op ends with
        // reason logout. When Dev returns the inbox resumes and Dev is its operator again.
        game.chat("/devtool client reconnect 0");
        await("INBOX", "action", "suspended");
        assertTrue(game.console("devtool inbox status")
                .contains("[DevToolkit] Inbox open for Dev, suspended until they are back from a reconnect."));
        assertEquals("logout", game.last("OP").getFields().get("reason"));
        await("INBOX", "action", "resumed");
        assertTrue(InboxGate.isOperator(game.host.player("Dev").func_110124_au()));
    }

    @Test
    void aReconnectInASinglePlayerWorldSuspendsTheInboxAcrossTheServerRestart() throws Exception {
        game = Game.start(false, setUp(inbox("B:enabled=true")));
        game.ticks(1);
        game.chat("/devtool inbox open");
        // Here the reconnect spans a restart of the single-player server, yet the inbox still
        // resumes for Dev afterwards.
        game.chat("/devtool client reconnect 0");
        await("INBOX", "action", "resumed");
        assertTrue(InboxGate.isOperator(game.host.player("Dev").func_110124_au()));
    }

    @Test
    void theHostJoiningOpensTheInboxForThem() throws Exception {
        // openOnLocalJoin alone opens the inbox when the host joins. No local-join.secret is
        // written on this path.
        game = Game.start(false, setUp(inbox("B:enabled=true", "B:openOnLocalJoin=true")));
        LogRecord opened = game.last("INBOX");
        assertEquals("opened", opened.getFields().get("action"));
        assertEquals("localJoin", opened.getFields().get("trigger"));
        assertEquals("Dev", InboxGate.current().getOperatorName());
        assertFalse(file("local-join.secret").exists());
    }

    @Test
    void aProvenLocalPlayerOfADedicatedServerGetsTheInboxAndOpUntilTheStop() throws Exception {
        game = Game.start(true, true, true,
                setUp(inbox("B:enabled=true", "B:openOnLocalJoin=true", "B:localJoinOperator=true")));
        // The secret file must be readable and writable by its owner only.
        assertEquals(PosixFilePermissions.fromString("rw-------"),
                Files.getPosixFilePermissions(file("local-join.secret").toPath()));
        assertEquals("granted", game.last("OP").getFields().get("action"));
        // The granted op is also recorded by name in local-join-ops.json.
        assertTrue(new String(Files.readAllBytes(file("local-join-ops.json").toPath()), StandardCharsets.UTF_8)
                .contains("\"name\":\"Dev\""));
        assertEquals("localJoin", game.last("INBOX").getFields().get("trigger"));
        // Stopping revokes the granted op with reason serverStop and deletes both the secret and
        // the ops file.
        game.host.stop();
        assertEquals("revoked", game.last("OP").getFields().get("action"));
        assertEquals("serverStop", game.last("OP").getFields().get("reason"));
        assertFalse(file("local-join.secret").exists());
        assertFalse(file("local-join-ops.json").exists());
    }

    @Test
    void aClientStepTheClientRefusesGivesTheRequesterAFailureLine() throws Exception {
        game = Game.start(false, setUp(inbox("B:enabled=true", "B:openOnLocalJoin=true")));
        // No screen is open, so the client refuses button 99, and the requester sees a chat
        // failure carrying the client's reason noScreen.
        request("click", "devtool client click button 99");
        List<String> printed = poll();
        assertTrue(printed.contains("[Dev] [DevToolkit] Inbox request 'client click' failed: noScreen"),
                printed.toString());
    }
}
