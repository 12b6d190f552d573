/*
 * Carries the server's version string to the client as one UTF-8 string. On the client, Handler
 * hands it to the registered ActionReceiver, but only when one is set and the version is no longer
 * than 64 characters.
 */
package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/*
 * The server's half of the toolkit greeting: it tells the client which
 * version the server runs.
 */
public final class ServerHello implements IMessage {
    private String version;

    public ServerHello() {
    }

    public ServerHello(String version) {
        // A null version is stored as empty, so a hello built with this constructor always has a
        // string for toBytes to write.
        this.version = version == null ? "" : version;
    }

    public String getVersion() {
        return version;
    }

    boolean isValid() {
        return version != null && version.length() <= 64;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        version = ByteBufUtils.readUTF8String(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, version);
    }

    public static final class Handler implements IMessageHandler<ServerHello, IMessage> {
        @Override
        public IMessage onMessage(ServerHello message, MessageContext ctx) {
            ToolkitChannel.ActionReceiver receiver = ToolkitChannel.actionReceiver();

            if (receiver != null && message.isValid()) {
                receiver.serverHello(message.getVersion());
            }

            // Returning null means no reply is sent back.
            return null;
        }
    }
}
