/*
 * Either shows a prompt panel with a label, up to MAX_LINES text lines and a timeout, or hides the
 * panel carrying the same token. The factories show and hide build the two kinds. The show flag
 * then decides how much toBytes writes and fromBytes reads; a hide message carries only the flag
 * and the token. isValid applies separate rules to each kind, and hides lets a client match a hide
 * message against the token of the panel it shows. The handler forwards valid messages to
 * ToolkitChannel's panel receiver.
 */
package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 提示面板消息：展示面板，或按 token 清除面板。token 必须非空。
 */
public final class PromptPanelMessage implements IMessage {

    public static final int MAX_LABEL = 128;
    static final int MAX_LINES = 8;
    static final int MAX_LINE = 256;
    static final int MAX_TIMEOUT_TICKS = 72_000;

    private boolean show;
    private String token;
    private String label = "";
    private List<String> lines = new ArrayList<>();
    private int timeoutTicks;

    public PromptPanelMessage() {}

    private PromptPanelMessage(boolean show, String token, String label, List<String> lines, int timeoutTicks) {
        this.show = show;
        this.token = token;
        this.label = label == null ? "" : label;
        // The list is copied, so later changes to the caller's list do not reach this message, and
        // getLines hands out only a read-only view.
        this.lines = lines == null ? new ArrayList<String>() : new ArrayList<>(lines);
        this.timeoutTicks = timeoutTicks;
    }

    public static PromptPanelMessage show(String token, String label, List<String> lines, int timeoutTicks) {
        return new PromptPanelMessage(true, token, label, lines, timeoutTicks);
    }

    public static PromptPanelMessage hide(String token) {
        return new PromptPanelMessage(false, token, "", null, 0);
    }

    public boolean isValid() {
        // The extra isEmpty check rejects an empty token for both kinds of message.
        if (!ClientActionRequest.isValidToken(token) || token.isEmpty()) {
            return false;
        }
        if (!show) {
            // A hide message must have an empty label, no lines and a zero timeout. A hide read
            // from the wire keeps exactly these from the field defaults, because fromBytes returns
            // right after the token.
            return label.isEmpty() && lines.isEmpty() && timeoutTicks == 0;
        }
        // A shown panel needs a non-empty label, but its list may be empty and each line may be an
        // empty string; a timeout of 0 also passes.
        if (label.isEmpty()
                || !isText(label, MAX_LABEL)
                || lines.size() > MAX_LINES
                || timeoutTicks < 0
                || timeoutTicks > MAX_TIMEOUT_TICKS) {
            return false;
        }
        for (String line : lines) {
            if (!isText(line, MAX_LINE)) {
                return false;
            }
        }
        return true;
    }

    /** 非 null、不超长且不含控制字符。 */
    private static boolean isText(String text, int max) {
        if (text == null || text.length() > max) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isShow() {
        return show;
    }

    /** 仅当这是清除消息且 token 与已展示的相同时为真。 */
    public boolean hides(String shownToken) {
        return !show && token != null && token.equals(shownToken);
    }

    public String getToken() {
        return token;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getLines() {
        return Collections.unmodifiableList(lines);
    }

    public int getTimeoutTicks() {
        return timeoutTicks;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        show = buf.readBoolean();
        token = ByteBufUtils.readUTF8String(buf);
        if (!show) {
            return;
        }
        label = ByteBufUtils.readUTF8String(buf);
        // The line count is read as a VarInt of at most 5 bytes. A count of 9, or a negative
        // value, takes the rejection branch before any line is read.
        int count = ByteBufUtils.readVarInt(buf, 5);
        lines = new ArrayList<>();
        if (count < 0 || count > MAX_LINES) {
            // 放入 null 让 isValid 拒收，并丢弃剩余字节。
            lines.add(null);
            buf.skipBytes(buf.readableBytes());
            return;
        }
        for (int i = 0; i < count; i++) {
            lines.add(ByteBufUtils.readUTF8String(buf));
        }
        timeoutTicks = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(show);
        ByteBufUtils.writeUTF8String(buf, token);
        if (!show) {
            return;
        }
        ByteBufUtils.writeUTF8String(buf, label);
        ByteBufUtils.writeVarInt(buf, lines.size(), 5);
        for (String line : lines) {
            ByteBufUtils.writeUTF8String(buf, line);
        }
        buf.writeInt(timeoutTicks);
    }

    public static final class Handler implements IMessageHandler<PromptPanelMessage, IMessage> {
        @Override
        public IMessage onMessage(PromptPanelMessage message, MessageContext ctx) {
            ToolkitChannel.PanelReceiver receiver = ToolkitChannel.panelReceiver();
            if (receiver != null && message.isValid()) {
                receiver.receive(message);
            }
            return null;
        }
    }
}
