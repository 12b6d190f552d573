/*
 * Carries a notice as a UTF-8 string followed by an int tick count. failure turns any line into a
 * notice that passes isValid. On the receiving client, Handler checks the same rules before
 * passing the notice to the NoticeReceiver set on ToolkitChannel, and drops it when none is set.
 */
package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/*
 * A short line of text shown to the client for a number of ticks, used to
 * report something that could not be carried out.
 */
public final class ToolkitNotice implements IMessage {
    static final int MAX_TEXT = 256;

    /**
     * 20 * 60 * 60 = 72000 ticks, one hour at the game's 20 ticks per second.
     */
    static final int MAX_TICKS = 20 * 60 * 60;

    private String text;
    private int ticks;

    public ToolkitNotice() {
    }

    public ToolkitNotice(String text, int ticks) {
        this.text = text;
        this.ticks = ticks;
    }

    /**
     * 200 ticks is ten seconds at 20 ticks per second.
     */
    public static final int FAILURE_TICKS = 200;

    public static ToolkitNotice failure(String line) {
        StringBuilder text = new StringBuilder();
        // A null or empty line becomes "failed", because isValid rejects empty text.
        String source = line == null || line.isEmpty() ? "failed" : line;
        // Copying stops at MAX_TEXT chars, so a 300-char line keeps its first 256 and still passes
        // the length check.
        for (int i = 0; i < source.length() && text.length() < MAX_TEXT; i++) {
            char c = source.charAt(i);
            // The check below rejects these, so this is where one is made valid.
            text.append(Character.isISOControl(c) ? ' ' : c);
        }
        return new ToolkitNotice(text.toString(), FAILURE_TICKS);
    }

    public boolean isValid() {
        // Valid ticks run from 1 to MAX_TICKS; zero or a negative count fails.
        if (text == null || text.isEmpty() || text.length() > MAX_TEXT || ticks < 1 || ticks > MAX_TICKS) {
            return false;
        }
        // Control characters from the wire are not accepted.
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String getText() {
        return text;
    }

    public int getTicks() {
        return ticks;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        text = ByteBufUtils.readUTF8String(buf);
        ticks = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, text);
        buf.writeInt(ticks);
    }

    public static final class Handler implements IMessageHandler<ToolkitNotice, IMessage> {
        @Override
        public IMessage onMessage(ToolkitNotice message, MessageContext ctx) {
            ToolkitChannel.NoticeReceiver receiver = ToolkitChannel.noticeReceiver();
            if (receiver != null && message.isValid()) {
                receiver.receive(message);
            }
            // Returning null means no reply is sent back.
            return null;
        }
    }
}
