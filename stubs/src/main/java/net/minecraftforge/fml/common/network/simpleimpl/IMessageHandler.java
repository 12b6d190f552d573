// Stand-in for Forge 1.12.2's IMessageHandler: handles one message type on the side it is registered for.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    /** Handles the message; a non-null reply is sent back to the sender. */
    REPLY onMessage(REQ message, MessageContext ctx);
}
