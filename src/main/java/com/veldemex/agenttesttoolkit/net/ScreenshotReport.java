/*
 * Tells the server whether a screenshot it asked for was saved, with label, request tick, file
 * name, client frame tick and a failure reason. The sender trims the reason to MAX_REASON but only
 * makes the file non-null. isValid on the receiving side caps both strings and rejects control
 * characters. The handler checks isValid on arrival. It then resolves the player again from its
 * UUID in a deferred Runnable, and delivers to ToolkitChannel's report receiver only if
 * isAcceptedFrom accepts that player's hello version.
 */
package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 截屏执行结果回执，告知服务端某张已请求过的截屏是否保存成功，以及该文件名。
 */
public final class ScreenshotReport implements IMessage {

    static final int MAX_FILE = 128;
    static final int MAX_REASON = 128;

    private String label;
    private long requestTick;
    /** 可为空。 */
    private String file = "";
    private boolean saved;
    /** 截取画面时的客户端 tick。 */
    private long frameClientTick;
    /** 失败原因，可为空。 */
    private String reason = "";

    public ScreenshotReport() {}

    public ScreenshotReport(String label, long requestTick, String file, boolean saved, long frameClientTick) {
        // The shorter constructor passes a null reason, which fitReason turns into the empty
        // string.
        this(label, requestTick, file, saved, frameClientTick, null);
    }

    public ScreenshotReport(
            String label, long requestTick, String file, boolean saved, long frameClientTick, String reason) {
        this.label = label;
        this.requestTick = requestTick;
        this.file = file == null ? "" : file;
        this.saved = saved;
        this.frameClientTick = frameClientTick;
        this.reason = fitReason(reason);
    }

    /** 截到 MAX_REASON 个字符。 */
    static String fitReason(String reason) {
        if (reason == null) {
            return "";
        }
        // For example, a 200-character reason keeps its first 128 characters.
        return reason.length() <= MAX_REASON ? reason : reason.substring(0, MAX_REASON);
    }

    /** 拒收超长或含控制字符的文件名与原因。 */
    public boolean isValid() {
        // The null checks come before hasControlCharacter on each string, and && stops at the
        // first false, so that helper never sees null.
        return ScreenshotRequest.isValidLabel(label)
                && file != null && file.length() <= MAX_FILE
                && reason != null && reason.length() <= MAX_REASON
                && !hasControlCharacter(file) && !hasControlCharacter(reason);
    }

    private static boolean hasControlCharacter(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** 只接受声明能发回执的客户端版本。 */
    boolean isAcceptedFrom(String helloVersion) {
        // isValid is checked again here, so this method alone decides acceptance for a given
        // client version.
        return isValid() && ToolkitChannel.readsNoticesAndSendsReports(helloVersion);
    }

    public String getLabel() {
        return label;
    }

    public long getRequestTick() {
        return requestTick;
    }

    public String getFile() {
        return file;
    }

    public boolean isSaved() {
        return saved;
    }

    public long getFrameClientTick() {
        return frameClientTick;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Fields are read in exactly the order toBytes writes them, and the reason is always
        // present on the wire, unlike the optional tails of the request messages.
        label = ByteBufUtils.readUTF8String(buf);
        requestTick = buf.readLong();
        file = ByteBufUtils.readUTF8String(buf);
        saved = buf.readBoolean();
        frameClientTick = buf.readLong();
        reason = ByteBufUtils.readUTF8String(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, label);
        buf.writeLong(requestTick);
        ByteBufUtils.writeUTF8String(buf, file);
        buf.writeBoolean(saved);
        buf.writeLong(frameClientTick);
        ByteBufUtils.writeUTF8String(buf, reason);
    }

    public static final class Handler implements IMessageHandler<ScreenshotReport, IMessage> {
        @Override
        public IMessage onMessage(final ScreenshotReport message, MessageContext ctx) {
            final EntityPlayerMP sent = ctx.getServerHandler().field_147369_b;
            final UUID player = sent == null ? null : sent.func_110124_au();
            final MinecraftServer server = sent == null ? null : sent.func_184102_h();
            if (server == null || !message.isValid()) {
                return null;
            }
            server.func_152344_a(new Runnable() {
                @Override
                public void run() {
                    EntityPlayerMP current = server.func_184103_al().func_177451_a(player);
                    ToolkitChannel.ReportReceiver receiver = ToolkitChannel.reportReceiver();
                    // A report is dropped if its player is no longer found, if no receiver is
                    // registered, or if readsNoticesAndSendsReports refuses the client's hello
                    // version.
                    if (current != null && receiver != null
                            && message.isAcceptedFrom(ClientCapabilities.helloVersion(current))) {
                        receiver.receive(current, message);
                    }
                }
            });
            return null;
        }
    }
}
