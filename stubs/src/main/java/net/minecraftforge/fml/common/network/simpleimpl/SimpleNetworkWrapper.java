// Stand-in for Forge 1.12.2's SimpleNetworkWrapper: a mod channel whose messages are written with toBytes
// into a netty ByteBuf behind a one-byte discriminator, sent over the player's connection and read back with
// fromBytes on the other side, where the handler registered for that side gets them.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.relauncher.Side;

public class SimpleNetworkWrapper {
    private final String channelName;
    private final Map<Class<?>, Integer> discriminators = new HashMap<Class<?>, Integer>();
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<Integer, Class<? extends IMessage>>();
    private final Map<Side, Map<Integer, IMessageHandler<IMessage, ? extends IMessage>>> handlers =
            new EnumMap<Side, Map<Integer, IMessageHandler<IMessage, ? extends IMessage>>>(Side.class);

    public SimpleNetworkWrapper(String channelName) {
        this.channelName = channelName;
        for (Side side : Side.values()) {
            handlers.put(side, new HashMap<Integer, IMessageHandler<IMessage, ? extends IMessage>>());
        }
    }

    /** Pairs the discriminator with the message class on both sides, and the handler with the side that receives it. */
    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            IMessageHandler<? super REQ, ? extends REPLY> handler, Class<REQ> type, int discriminator, Side side) {
        discriminators.put(type, discriminator);
        types.put(discriminator, type);
        handlers.get(side).put(discriminator, (IMessageHandler<IMessage, ? extends IMessage>) handler);
    }

    /** Sends the message to the player's client. */
    public void sendTo(IMessage message, EntityPlayerMP player) {
        player.field_71135_a.func_147359_a(encode(message));
    }

    /** Sends the message from this client to the server it is connected to; nothing without a connection. */
    public void sendToServer(IMessage message) {
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient connection = mc == null ? null : mc.func_147114_u();
        if (connection != null) {
            connection.func_147297_a(encode(message));
        }
    }

    private FMLProxyPacket encode(IMessage message) {
        Integer discriminator = discriminators.get(message.getClass());
        if (discriminator == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + channelName);
        }
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(discriminator);
        message.toBytes(buf);
        return new FMLProxyPacket(buf, channelName);
    }

    /** Reads a payload that arrived on a connection and hands the message to this side's handler. */
    public void receive(ByteBuf payload, INetHandler netHandler, Side side) {
        int discriminator = payload.readUnsignedByte();
        IMessageHandler<IMessage, ? extends IMessage> handler = handlers.get(side).get(discriminator);
        Class<? extends IMessage> type = types.get(discriminator);
        // A discriminator with no registered class is dropped here without a word; Forge's codec
        // throws on a discriminator it has no message class for.
        if (handler == null || type == null) {
            return;
        }
        IMessage message;
        try {
            message = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
        message.fromBytes(payload);
        // The handler runs at once on the thread that delivered the payload; Forge calls it on the
        // netty network thread, not the game thread.
        IMessage reply = handler.onMessage(message, new MessageContext(netHandler, side));
        if (reply != null) {
            if (side == Side.SERVER) {
                ((NetHandlerPlayServer) netHandler).func_147359_a(encode(reply));
            } else {
                ((NetHandlerPlayClient) netHandler).func_147297_a(encode(reply));
            }
        }
    }
}
