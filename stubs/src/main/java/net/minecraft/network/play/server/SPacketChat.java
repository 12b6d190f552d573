// Stand-in for Minecraft 1.12.2's SPacketChat: a chat line (or action-bar text) for a client.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketChat implements Packet<Object> {
    private final ITextComponent chatComponent;
    /**
     * The game keeps a ChatType here rather than a flag.
     */
    private final boolean actionBar;

    public SPacketChat(ITextComponent component, boolean actionBar) {
        this.chatComponent = component;
        this.actionBar = actionBar;
    }

    /** getChatComponent */
    public ITextComponent func_148915_c() {
        return chatComponent;
    }

    public boolean isActionBar() {
        return actionBar;
    }
}
