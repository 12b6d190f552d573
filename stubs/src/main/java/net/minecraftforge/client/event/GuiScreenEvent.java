// Stand-in for Forge 1.12.2's GuiScreenEvent: events about the open screen; the game posts DrawScreenEvent.Post
// after the screen has drawn itself.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    private final GuiScreen gui;

    public GuiScreenEvent(GuiScreen gui) {
        this.gui = gui;
    }

    public GuiScreen getGui() {
        return gui;
    }

    /** The screen's drawScreen. */
    public static class DrawScreenEvent extends GuiScreenEvent {
        public DrawScreenEvent(GuiScreen gui) {
            super(gui);
        }

        /** After the screen has drawn. */
        public static class Post extends DrawScreenEvent {
            /**
             * This carries no mouse position or partial ticks, which Forge's event has.
             */
            public Post(GuiScreen gui) {
                super(gui);
            }
        }
    }
}
