// Stand-in for Minecraft 1.12.2's INetHandler: the handler at one end of a connection.
package net.minecraft.network;

import net.minecraft.util.text.ITextComponent;

public interface INetHandler {
    /** onDisconnect: the other end closed the connection. */
    void func_147231_a(ITextComponent reason);

    /** Handles a packet that arrived at this end (the stand-in dispatches by the packet's type). */
    void handlePacket(Packet<?> packet);
}
