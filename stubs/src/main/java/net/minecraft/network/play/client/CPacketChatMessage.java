// Stand-in for Minecraft 1.12.2's CPacketChatMessage: a line the player sent from the chat: a command when it
// begins with a slash, else a chat message to everyone.
package net.minecraft.network.play.client;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;
import net.minecraft.util.text.TextComponentTranslation;

public class CPacketChatMessage implements Packet<NetHandlerPlayServer> {
    private final String message;

    public CPacketChatMessage(String message) {
        this.message = message.length() > 256 ? message.substring(0, 256) : message;
    }

    @Override
    public void func_148833_a(NetHandlerPlayServer handler) {
        EntityPlayerMP player = handler.field_147369_b;
        if (message.startsWith("/")) {
            player.field_71133_b.func_71187_D().func_71556_a(player, message);
        } else {
            // The game also checks for spam and illegal characters and fires Forge's chat event;
            // this stub does none of these.
            player.field_71133_b.func_184103_al().func_148539_a(
                    new TextComponentTranslation("chat.type.text", player.func_70005_c_(), message));
        }
    }
}
