/*
 * Carries screen options as a list of words, plus a token, a request tick and an optional
 * forwarder name. Both the constructor and fromBytes parse the words into ScreenOptions, and
 * options stays null when parsing fails; the words themselves are kept as well. The handler uses
 * isAnswerable rather than isValid, so a request whose words did not parse still reaches
 * ToolkitChannel's screen receiver. In that case getStep falls back to the first word.
 */
package com.veldemex.agenttesttoolkit.net;

import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 屏幕请求。words 携带选项分词，收到后解析为 ScreenOptions；分词的读写与 InputRequest 共用。
 */
public final class ScreenRequest implements IMessage {

    private String[] words;
    private ScreenOptions options;
    private String token;
    private long requestTick;
    /** 转发此请求的玩家名，空为未转发。 */
    private String forwardedBy = "";

    public ScreenRequest() {}

    public ScreenRequest(ScreenOptions options, String token, long requestTick) {
        this(options.toWords().toArray(new String[0]), token, requestTick);
    }

    ScreenRequest(String[] words, String token, long requestTick) {
        this.words = words;
        this.options = ScreenOptions.parse(words);
        this.token = token;
        this.requestTick = requestTick;
    }

    public boolean isValid() {
        return options != null && ClientActionRequest.isValidToken(token)
                && ForwardedBy.isValid(forwardedBy);
    }

    /** 标上转发者。 */
    public ScreenRequest withForwardedBy(String name) {
        this.forwardedBy = name == null ? "" : name;
        return this;
    }

    public String getForwardedBy() {
        return forwardedBy;
    }

    /** 按对端连接确立的版本决定线上形态（见 {@link ForwardedBy#forTarget}）。 */
    void keepForwardedByFor(String helloVersion) {
        this.forwardedBy = ForwardedBy.forTarget(forwardedBy, helloVersion);
    }

    public ScreenOptions getOptions() {
        return options;
    }

    public boolean isAnswerable() {
        // Requires only the words and a token that passes the token check; it does not require
        // successful parsing or a valid forwarder.
        return words != null && ClientActionRequest.isValidToken(token);
    }

    /** 选项解析失败时取首词，最多 64 个字符。 */
    public String getStep() {
        if (options != null) {
            return options.getStep();
        }
        // Without options, a null or empty word list gives the empty string, and a 100-character
        // first word is cut to its first 64 characters.
        String first = words == null || words.length == 0 ? "" : words[0];
        return first.length() <= 64 ? first
                : first.substring(0, 64);
    }

    public String getToken() {
        return token;
    }

    public long getRequestTick() {
        return requestTick;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        words = InputRequest.readWords(buf);
        // When the words cannot be read, the rest of the message is ignored: token stays null and
        // options stays null. isValid then fails on options, and isAnswerable fails on words.
        if (words == null) {
            options = null;
            return;
        }
        token = ByteBufUtils.readUTF8String(buf);
        requestTick = buf.readLong();
        forwardedBy = ForwardedBy.read(buf);
        options = ScreenOptions.parse(words);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        InputRequest.writeWords(buf, words);
        ByteBufUtils.writeUTF8String(buf, token);
        buf.writeLong(requestTick);
        // 转发者只在需要时写入。
        if (ForwardedBy.isWritten(forwardedBy)) {
            ForwardedBy.write(buf, forwardedBy);
        }
    }

    public static final class Handler implements IMessageHandler<ScreenRequest, IMessage> {
        @Override
        public IMessage onMessage(ScreenRequest message, MessageContext ctx) {
            ToolkitChannel.ScreenReceiver receiver = ToolkitChannel.screenReceiver();
            if (receiver != null && message.isAnswerable()) {
                receiver.receive(message);
            }
            return null;
        }
    }
}
