// Stand-in for Forge 1.12.2's MessageContext: the side and the connection a message arrived on.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.relauncher.Side;

public class MessageContext {
    public final Side side;
    private final INetHandler netHandler;

    public MessageContext(INetHandler netHandler, Side side) {
        this.netHandler = netHandler;
        this.side = side;
    }

    /** The server's end of the sender's connection (a message that arrived on the server). */
    public NetHandlerPlayServer getServerHandler() {
        return (NetHandlerPlayServer) netHandler;
    }
}
