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
 * Client → server Hello sent on connect: the client toolkit version and whether the client
 * allows actions to be forwarded to it.
 */
public final class ClientHello implements IMessage {

    private String version;
    private boolean allowActions;

    public ClientHello() { }

    public ClientHello(String version, boolean allowActions) {
        // Null is stored as "" so toBytes never writes null.
        this.version = version == null ? "" : version;
        this.allowActions = allowActions;
    }

    /** The Hello this build sends, carrying this build's version. */
    public static ClientHello ofThisBuild(boolean allowActions) {
        // The same fixed version string the server sends in its own Hello.
        return new ClientHello("1.11.0", allowActions);
    }

    /** A version is present and at most 64 characters long. */
    boolean isValid() {
        // Length counts UTF-16 chars, and an empty version passes.
        return version != null && version.length() <= 64;
    }

    public String getVersion() { return version; }

    public boolean isAllowActions() { return allowActions; }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Must read in the same order that toBytes writes.
        version = ByteBufUtils.readUTF8String(buf);
        allowActions = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, version);
        buf.writeBoolean(allowActions);
    }

    /** Records the Hello on the server thread, for the player currently online under the
     *  sender's UUID; an invalid Hello is ignored. */
    public static final class Handler implements IMessageHandler<ClientHello, IMessage> {
        @Override
        public IMessage onMessage(final ClientHello message, MessageContext ctx) {
            EntityPlayerMP sent = ctx.getServerHandler().field_147369_b;
            final UUID player = sent == null ? null : sent.func_110124_au();
            final MinecraftServer server = sent == null ? null : sent.func_184102_h();
            // An invalid Hello, or a sender with no server, is dropped without any record.
            if (server == null || !message.isValid()) {
                return null;
            }
            server.func_152344_a(new Runnable() {
                @Override
                public void run() {
                    // The player is looked up again by UUID when the task runs, so a sender who
                    // has already left is skipped.
                    EntityPlayerMP current = server.func_184103_al().func_177451_a(player);
                    if (current != null) {
                        ClientCapabilities.hello(current, message.getVersion(), message.isAllowActions());
                    }
                }
            });
            return null;
        }
    }
}
