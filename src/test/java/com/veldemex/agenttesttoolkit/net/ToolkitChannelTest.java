/*
 * Checks the channel's version handling. A client's hello stores its version and allowActions
 * setting in ClientCapabilities, and gated sends are refused until that hello has arrived. Static
 * helpers compare dotted version strings and decide, from a mod list or a local connection,
 * whether a peer can take actions. Game drives an in-process server tick by tick, and last fetches
 * a logged record by its event type.
 */
package com.veldemex.agenttesttoolkit.net;

import static com.veldemex.agenttesttoolkit.Game.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

/** The hello handshake and the channel's version gates. */
class ToolkitChannelTest {

    @Test
    void helloCarriesTheClientsConfigAndLogoutClearsIt() throws Exception {
        // The config written before start turns actions off on the client, so the hello reports
        // false.
        Game game = Game.start(false, dir -> write(new File(dir, "config/devtool/devtool.cfg"),
                "client {\n    B:allowActions=false\n}\n"));
        EntityPlayerMP dev = game.host.player("Dev");
        // Before the first tick no hello has been handled, so both capability reads are null
        // rather than false.
        assertNull(ClientCapabilities.helloVersion(dev));
        game.ticks(1);
        LogRecord hello = game.last("CLIENT_HELLO");
        assertEquals("1.11.0", hello.getFields().get("clientVersion"));
        assertEquals("false", hello.getFields().get("allowActions"));
        assertEquals(Boolean.FALSE, ClientCapabilities.allowsActions(dev));
        // After dev is passed to func_72367_e, the stored hello is gone and both reads are null
        // again.
        game.host.server.func_184103_al().func_72367_e(dev);
        assertNull(ClientCapabilities.helloVersion(dev));
        assertNull(ClientCapabilities.allowsActions(dev));
    }

    @Test
    void gatedSendWaitsForTheHelloThenReachesTheClientsReceiver() throws Exception {
        Game game = Game.start();
        EntityPlayerMP dev = game.host.player("Dev");
        // send returns false while the client has not said hello, and returns true once one tick
        // has let the hello through.
        assertFalse(ToolkitChannel.send(new LogWatchRequest("w1", "a line nobody logs", 2), dev));
        game.ticks(1);
        assertTrue(ToolkitChannel.send(new LogWatchRequest("w1", "a line nobody logs", 2), dev));
        // With a limit of 2 and no matching line ever logged, two ticks later the AWAIT record
        // reports timedOut along with the text it waited for.
        game.ticks(2);
        LogRecord watch = game.last("AWAIT");
        assertEquals("timedOut", watch.getFields().get("outcome"));
        assertEquals("a line nobody logs", watch.getFields().get("waitedFor"));
    }

    @Test
    void atLeastComparesNumberByNumberAndRefusesText() {
        // Versions are compared part by part as numbers, so 1.10 beats 1.9.0. A -beta suffix does
        // not stop 1.4.0-beta from counting, while a non-numeric part, an empty string or a null
        // version fails.
        assertTrue(ToolkitChannel.atLeast("1.10", ToolkitChannel.VERSION_1_9_0));
        assertTrue(ToolkitChannel.atLeast("1.4.0-beta", ToolkitChannel.FIRST_ACTIONS_VERSION));
        assertFalse(ToolkitChannel.atLeast("1.8.9", ToolkitChannel.VERSION_1_9_0));
        assertFalse(ToolkitChannel.atLeast("1.x", ToolkitChannel.VERSION_1_5_0));
        assertFalse(ToolkitChannel.atLeast("", ToolkitChannel.VERSION_1_5_0));
        assertFalse(ToolkitChannel.saidAtLeast(null, ToolkitChannel.VERSION_1_5_0));
        // 1.9.5 is below the threshold for notices and reports, but 1.9.0 already reads the new
        // messages; versionText renders a version constant back as dotted text.
        assertFalse(ToolkitChannel.readsNoticesAndSendsReports("1.9.5"));
        assertTrue(ToolkitChannel.readsNewMessages("1.9.0"));
        assertEquals("1.10.0", ToolkitChannel.versionText(ToolkitChannel.VERSION_1_10_0));
    }

    @Test
    void actionsNeedALocalChannelOrAListedToolkitOfAtLeast140() {
        Map<String, String> old = Collections.singletonMap("agenttesttoolkit", "1.3.9");
        // A local channel allows actions without any mod list. Otherwise the agenttesttoolkit
        // entry must be at least 1.4.0, while hasToolkit only asks that the entry exist.
        assertTrue(ToolkitChannel.speaksActions(null, true));
        assertFalse(ToolkitChannel.speaksActions(null, false));
        assertFalse(ToolkitChannel.speaksActions(old, false));
        assertTrue(ToolkitChannel.speaksActions(Collections.singletonMap("agenttesttoolkit", "1.4.0"), false));
        assertFalse(ToolkitChannel.speaksActions(Collections.singletonMap("other", "9.0"), false));
        assertTrue(ToolkitChannel.hasToolkit(old, false));
        assertFalse(ToolkitChannel.hasToolkit(Collections.<String, String>emptyMap(), false));
    }

    @Test
    void forwarderReachesOnlyClientsOf1110() {
        // The forwarder name goes only to clients at 1.11.0 or later, and older or unknown clients
        // get an empty string; fit replaces the line break with an underscore.
        assertEquals("demo", ForwardedBy.forTarget("demo", "1.11.0"));
        assertEquals("", ForwardedBy.forTarget("demo", "1.10.2"));
        assertEquals("", ForwardedBy.forTarget("demo", null));
        assertEquals("a_b", ForwardedBy.fit("a\nb"));
    }
}
