// Stand-in for Forge 1.12.2's RenderGameOverlayEvent: the in-game overlay being drawn, at the scaled size.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    public enum ElementType {
        /**
         * Forge has many more element types; only these two exist here.
         */
        ALL, CHAT
    }

    private final ScaledResolution resolution;
    private final ElementType type;

    public RenderGameOverlayEvent(ScaledResolution resolution, ElementType type) {
        this.resolution = resolution;
        this.type = type;
    }

    public ScaledResolution getResolution() {
        return resolution;
    }

    public ElementType getType() {
        return type;
    }

    /** Before the chat lines are drawn over the game; cancelling it leaves them out of the frame. */
    @Cancelable
    public static class Chat extends RenderGameOverlayEvent {
        /**
         * Forge's Chat also carries the chat's x and y, which handlers may move.
         */
        public Chat(ScaledResolution resolution) {
            super(resolution, ElementType.CHAT);
        }
    }

    /** After the element has been drawn. */
    public static class Post extends RenderGameOverlayEvent {
        public Post(ScaledResolution resolution, ElementType type) {
            super(resolution, type);
        }
    }
}
