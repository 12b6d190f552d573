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

    /** The screen's drawScreen at a pointer position. */
    public static class DrawScreenEvent extends GuiScreenEvent {
        private final int mouseX;
        private final int mouseY;

        public DrawScreenEvent(GuiScreen gui, int mouseX, int mouseY) {
            super(gui);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public int getMouseX() {
            return mouseX;
        }

        public int getMouseY() {
            return mouseY;
        }

        /** After the screen has drawn. */
        public static class Post extends DrawScreenEvent {
            public Post(GuiScreen gui, int mouseX, int mouseY) {
                super(gui, mouseX, mouseY);
            }
        }
    }
}
