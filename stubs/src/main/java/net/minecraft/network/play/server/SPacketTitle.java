// Stand-in for Minecraft 1.12.2's SPacketTitle: a title, subtitle or the title times for a client.
package net.minecraft.network.play.server;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketTitle implements Packet<NetHandlerPlayClient> {
    public enum Type {
        TITLE, SUBTITLE, ACTIONBAR, TIMES, CLEAR, RESET
    }

    private final Type type;
    private final ITextComponent message;
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public SPacketTitle(Type type, ITextComponent message) {
        this(type, message, -1, -1, -1);
    }

    public SPacketTitle(int fadeIn, int stay, int fadeOut) {
        this(Type.TIMES, null, fadeIn, stay, fadeOut);
    }

    private SPacketTitle(Type type, ITextComponent message, int fadeIn, int stay, int fadeOut) {
        this.type = type;
        this.message = message;
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    @Override
    public void func_148833_a(NetHandlerPlayClient handler) {
        // The fade and stay times never reach the handler, unlike the game, which applies them.
        handler.handleTitle(type, message);
    }
}
