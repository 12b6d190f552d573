// Stand-in for Forge 1.12.2's FMLProxyPacket: a mod channel's payload bytes on a connection.
package net.minecraftforge.fml.common.network.internal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.Packet;

/**
 * Only carries the bytes; Forge's class also reads, writes and processes itself as a vanilla
 * packet.
 */
public class FMLProxyPacket implements Packet<Object> {
    private final ByteBuf payload;
    private final String channel;

    public FMLProxyPacket(ByteBuf payload, String channel) {
        this.payload = payload;
        this.channel = channel;
    }

    public String channel() {
        return channel;
    }

    public ByteBuf payload() {
        return payload;
    }
}
