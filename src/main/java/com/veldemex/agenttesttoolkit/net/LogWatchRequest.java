/*
 * Asks a client to watch for a piece of text for a bounded number of ticks, identified by a token.
 * The wire form is token, text and a 4-byte deadline, in that order. The handler calls
 * ToolkitChannel's log-watch receiver directly, and only when one is registered and isValid
 * passes.
 */
package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 日志观察请求：服务端让客户端监视日志，匹配到即上报。
 */
public final class LogWatchRequest implements IMessage {

    public static final int MAX_TEXT = 256;
    /** 观察最长 6000 tick（5 分钟）。 */
    public static final int MAX_DEADLINE_TICKS = 6000;

    private String token;
    private String text;
    private int deadlineTicks;

    public LogWatchRequest() {}

    public LogWatchRequest(String token, String text, int deadlineTicks) {
        this.token = token;
        this.text = text;
        this.deadlineTicks = deadlineTicks;
    }

    public boolean isValid() {
        return ClientActionRequest.isValidToken(token)
                && isText(text)
                && deadlineTicks >= 1 && deadlineTicks <= MAX_DEADLINE_TICKS;
    }

    /** 拒收空串、过长文本和含控制字符的文本。 */
    static boolean isText(String text) {
        // An empty string is refused here, unlike PromptPanelMessage's text check, which allows
        // it; a 257-character text also fails.
        if (text == null || text.isEmpty() || text.length() > MAX_TEXT) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // A single ISO control character, such as a newline or a tab, rejects the whole text.
            if (Character.isISOControl(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String getToken() {
        return token;
    }

    public String getText() {
        return text;
    }

    public int getDeadlineTicks() {
        return deadlineTicks;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        token = ByteBufUtils.readUTF8String(buf);
        text = ByteBufUtils.readUTF8String(buf);
        deadlineTicks = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, token);
        ByteBufUtils.writeUTF8String(buf, text);
        buf.writeInt(deadlineTicks);
    }

    public static final class Handler implements IMessageHandler<LogWatchRequest, IMessage> {
        @Override
        public IMessage onMessage(LogWatchRequest message, MessageContext ctx) {
            ToolkitChannel.LogWatchReceiver receiver = ToolkitChannel.logWatchReceiver();
            if (receiver != null && message.isValid()) {
                receiver.receive(message);
            }
            return null;
        }
    }
}
