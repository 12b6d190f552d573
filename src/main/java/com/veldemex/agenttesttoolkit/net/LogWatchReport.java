/*
 * Reports one matched log line from a client to the server, together with the request token and
 * the client's tick count. The sender trims the line in the constructor, and the receiver rejects
 * any line still longer than MAX_LINE, so both ends share that bound. The handler checks validity
 * on arrival. It then resolves the player again from its UUID in a deferred Runnable, and passes
 * the report to ToolkitChannel's registered receiver only when that player's hello version is at
 * least VERSION_1_11_0.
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
 * 日志观察结果：客户端上报匹配到的日志行，服务端在主线程交给接收者。
 */
public final class LogWatchReport implements IMessage {

    /** 构造时截断过长行，收到过长行则拒收。 */
    public static final int MAX_LINE = 1000;

    private String token;
    private String line;
    private long clientTick;

    public LogWatchReport() {}

    public LogWatchReport(String token, String line, long clientTick) {
        this.token = token;
        this.line = cut(line);
        this.clientTick = clientTick;
    }

    /**
     * Null becomes the empty string, and anything over MAX_LINE is cut to its first MAX_LINE
     * characters; for example, a 1500-character line keeps characters 0 to 999.
     */
    static String cut(String line) {
        if (line == null) {
            return "";
        }
        return line.length() <= MAX_LINE ? line : line.substring(0, MAX_LINE);
    }

    public boolean isValid() {
        return ClientActionRequest.isValidToken(token) && line != null && line.length() <= MAX_LINE;
    }

    public String getToken() {
        return token;
    }

    public String getLine() {
        return line;
    }

    public long getClientTick() {
        return clientTick;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Fields are read in the order toBytes writes them: token, line, then an 8-byte tick. No
        // length cap is applied here; isValid does that.
        token = ByteBufUtils.readUTF8String(buf);
        line = ByteBufUtils.readUTF8String(buf);
        clientTick = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, token);
        ByteBufUtils.writeUTF8String(buf, line);
        buf.writeLong(clientTick);
    }

    public static final class Handler implements IMessageHandler<LogWatchReport, IMessage> {
        @Override
        public IMessage onMessage(final LogWatchReport message, MessageContext ctx) {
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
                    ToolkitChannel.LogWatchReportReceiver receiver = ToolkitChannel.logWatchReportReceiver();
                    // These conditions are checked on delivery, not on arrival. So a missing
                    // receiver, a player no longer found, or a client whose hello version is below
                    // VERSION_1_11_0 drops the report with no reply.
                    if (current != null && receiver != null
                            && ToolkitChannel.saidAtLeast(
                                    ClientCapabilities.helloVersion(current),
                                    ToolkitChannel.VERSION_1_11_0)) {
                        receiver.receive(current, message);
                    }
                }
            });
            return null;
        }
    }
}
