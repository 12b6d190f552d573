/*
 * Round-trips each network message through a Netty buffer with toBytes and fromBytes, then checks
 * what the receiver sees: field values, derived names, and the isValid and isAnswerable checks
 * that reject out-of-range or malformed input. The helper cross also asserts that fromBytes
 * consumed every byte that toBytes wrote. A field that is written but not read, or read twice,
 * therefore fails every test that uses it. The tests cover step requests, word requests, reports,
 * and then panels, notices, watches and hellos.
 */
package com.veldemex.agenttesttoolkit.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.inbox.InputOptions;
import com.veldemex.agenttesttoolkit.inbox.PlayerActionOptions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

import org.junit.jupiter.api.Test;

/** Each message written with toBytes and read back with fromBytes, and the checks a receiver applies. */
class MessageWireTest {

    /** Writes {@code sent}, reads the bytes into {@code received} and checks that nothing was left over. */
    private static <T extends IMessage> T cross(IMessage sent, T received) {
        // Unpooled.buffer() grows as needed, so no message needs a size chosen in advance.
        ByteBuf buf = Unpooled.buffer();
        sent.toBytes(buf);
        received.fromBytes(buf);
        // Zero readable bytes left means the reader and the writer agree on the layout.
        assertEquals(0, buf.readableBytes());
        return received;
    }

    @Test
    void stepRequestsKeepTheirOptionalTails() {
        // The hide list comes back sorted, so toasts,chat becomes chat,toasts, and fileName joins
        // the base name and 1200 into base-1200.png.
        ScreenshotRequest shot = cross(new ScreenshotRequest("base", 20, 1200L, "toasts,chat"), new ScreenshotRequest());
        assertEquals("chat,toasts", shot.getHide());
        assertEquals("base-1200.png", shot.fileName());
        // Without the optional tail the hide list reads back as empty.
        assertEquals("", cross(new ScreenshotRequest("base", 0, 5L), new ScreenshotRequest()).getHide());
        // A dot in the base name is refused, and so is 601 as the second argument.
        assertFalse(new ScreenshotRequest("a.b", 0, 5L).isValid());
        assertFalse(new ScreenshotRequest("base", 601, 5L).isValid());

        // The forwarder name survives the round trip; the five-argument constructor sets the
        // logout flag, which the quit request keeps across the wire.
        ClientActionRequest action = cross(new ClientActionRequest("reconnect", 5, "t1", 7L).withForwardedBy("demo"),
                new ClientActionRequest());
        assertFalse(action.isLogout());
        assertEquals("demo", action.getForwardedBy());
        assertTrue(action.isValid());
        assertTrue(cross(new ClientActionRequest("quit", 0, "", 3L, true), new ClientActionRequest()).isLogout());
        // 61 as the second argument and t-1 as the third are both refused.
        assertFalse(new ClientActionRequest("reconnect", 61, "t1", 7L).isValid());
        assertFalse(new ClientActionRequest("reconnect", 5, "t-1", 7L).isValid());

        // PlayerActionOptions parses the words select 3 into slot 3, which crosses the wire
        // intact.
        PlayerActionOptions select = PlayerActionOptions.parse(new String[] {"select", "3"});
        PlayerActionRequest player = cross(new PlayerActionRequest(select, "t2", 9L).withForwardedBy("demo"),
                new PlayerActionRequest());
        assertEquals(3, player.getSlot());
        assertEquals("demo", player.getForwardedBy());
        assertEquals("", player.getScreenshotHide());
        assertTrue(player.isValid());
        // A select action that carries a screenshot hide list is invalid.
        assertFalse(new PlayerActionRequest(select, "t2", 9L).withScreenshotHide("chat").isValid());
    }

    @Test
    void wordRequestsParseOnArrivalAndStayAnswerable() {
        InputOptions look = InputOptions.parse(new String[] {"look", "90", "10"});
        // withAim adds coordinates that arrive as doubles, so 3 reads back as 3.0.
        InputRequest input = cross(new InputRequest(look, "t3", 4L).withAim(1, 2, 3), new InputRequest());
        assertEquals("look", input.getStep());
        assertEquals(3.0, input.getAimZ());
        assertTrue(input.isValid());

        // An unrecognised word still crosses the wire and names its step, so the receiver can
        // answer it even though the request is not valid; more than MAX_WORDS words makes the
        // request unanswerable as well.
        InputRequest unparsed = cross(new InputRequest(new String[] {"dance"}, "t3", 4L), new InputRequest());
        assertFalse(unparsed.isValid());
        assertTrue(unparsed.isAnswerable());
        assertEquals("dance", unparsed.getStep());
        String[] tooMany = new String[InputRequest.MAX_WORDS + 1];
        Arrays.fill(tooMany, "key");
        assertFalse(cross(new InputRequest(tooMany, "t3", 4L), new InputRequest()).isAnswerable());

        ScreenRequest screen = cross(new ScreenRequest(new String[] {"screen"}, "t4", 8L), new ScreenRequest());
        assertTrue(screen.isValid());
        assertEquals("screen", screen.getStep());
    }

    @Test
    void reportsCarryKnownFieldsOnlyAndAtMost32() {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("slot", "3");
        // withFields attaches extra fields. The slot field is accepted and the colour field is
        // not, so only known keys pass validation.
        ClientActionReport report = cross(new ClientActionReport("close", "done", null, "a.Screen", "none", "", 12L)
                .withFields(fields), new ClientActionReport());
        assertEquals(fields, report.getFields());
        assertTrue(report.isValid());
        assertFalse(new ClientActionReport("close", "done", null, "", "", "", 1L)
                .withFields(Collections.singletonMap("colour", "red")).isValid());
        // A count byte one above MAX_FIELDS is appended after a report written with no fields;
        // reading it marks the report invalid and leaves its fields empty.
        ClientActionReport crowded = new ClientActionReport("close", "done", null, "", "", "", 1L);
        ByteBuf buf = Unpooled.buffer();
        crowded.toBytes(buf);
        buf.writeByte(ClientActionReport.MAX_FIELDS + 1);
        ClientActionReport read = new ClientActionReport();
        read.fromBytes(buf);
        assertFalse(read.isValid());
        assertTrue(read.getFields().isEmpty());
        // fieldsFor drops keys that the given peer version does not take, so typed is withheld
        // from a 1.10.0 peer.
        assertFalse(ClientActionReport.fieldsFor("1.10.0", Collections.singletonMap("typed", "x")).containsKey("typed"));

        // isAcceptedFrom accepts 1.10.0 and refuses 1.9.0, and a file name containing a line break
        // is invalid.
        ScreenshotReport shot = cross(new ScreenshotReport("base", 20L, "base-20.png", true, 31L), new ScreenshotReport());
        assertEquals("base-20.png", shot.getFile());
        assertTrue(shot.isAcceptedFrom("1.10.0"));
        assertFalse(shot.isAcceptedFrom("1.9.0"));
        assertFalse(new ScreenshotReport("base", 20L, "a\nb", false, 31L).isValid());

        // A line five characters over MAX_LINE is cut to exactly MAX_LINE on the round trip and
        // stays valid.
        char[] longLine = new char[LogWatchReport.MAX_LINE + 5];
        Arrays.fill(longLine, 'z');
        LogWatchReport line = cross(new LogWatchReport("t5", new String(longLine), 40L), new LogWatchReport());
        assertEquals(LogWatchReport.MAX_LINE, line.getLine().length());
        assertTrue(line.isValid());
    }

    @Test
    void panelsNoticesWatchesAndHellosRefuseBadValues() {
        // An empty line survives in a panel, while a show with nine lines and 0 as its last
        // argument is refused; hiding needs a non-empty id.
        PromptPanelMessage shown = cross(PromptPanelMessage.show("p1", "Check", Arrays.asList("one", ""), 100),
                new PromptPanelMessage());
        assertEquals(Arrays.asList("one", ""), shown.getLines());
        assertTrue(shown.isValid());
        assertTrue(cross(PromptPanelMessage.hide("p1"), new PromptPanelMessage()).hides("p1"));
        String[] nine = new String[9];
        Arrays.fill(nine, "x");
        assertFalse(cross(PromptPanelMessage.show("p1", "Check", Arrays.asList(nine), 0), new PromptPanelMessage())
                .isValid());
        assertFalse(PromptPanelMessage.hide("").isValid());

        // failure turns the tab into a space before sending, whereas a notice constructed with a
        // line break, or with 0 as its second argument, is refused.
        ToolkitNotice notice = cross(ToolkitNotice.failure("bad\tthing"), new ToolkitNotice());
        assertEquals("bad thing", notice.getText());
        assertTrue(notice.isValid());
        assertFalse(new ToolkitNotice("text", 0).isValid());
        assertFalse(new ToolkitNotice("two\nlines", 20).isValid());

        // 6000 is accepted and 6001 is refused, and an empty text to wait for is invalid.
        LogWatchRequest watch = cross(new LogWatchRequest("t6", "Done loading", 6000), new LogWatchRequest());
        assertTrue(watch.isValid());
        assertFalse(new LogWatchRequest("t6", "Done loading", 6001).isValid());
        assertFalse(new LogWatchRequest("t6", "", 20).isValid());

        // ofThisBuild carries this build's version and the allow-actions flag; 65 characters is
        // too long for a server hello version and for a join proof.
        ClientHello hello = cross(ClientHello.ofThisBuild(true), new ClientHello());
        assertEquals("1.11.0", hello.getVersion());
        assertTrue(hello.isAllowActions());
        assertEquals("1.11.0", cross(new ServerHello("1.11.0"), new ServerHello()).getVersion());
        char[] long65 = new char[65];
        Arrays.fill(long65, '1');
        assertFalse(new ServerHello(new String(long65)).isValid());
        assertFalse(new LocalJoinProof(new String(long65)).isValid());
        assertEquals("proof", cross(new LocalJoinProof("proof"), new LocalJoinProof()).getProof());
    }
}
