// Stand-in for Minecraft 1.12.2's GuiDisconnected: why a connection ended, over the screen to return to.
package net.minecraft.client.gui;

import net.minecraft.util.text.ITextComponent;

/**
 * There is no button back to the parent, unlike Minecraft's.
 */
public class GuiDisconnected extends GuiScreen {
    /** reason: the title's translation key */
    private final String field_146306_a;
    /** message */
    private final ITextComponent field_146304_f;
    private final GuiScreen parent;

    public GuiDisconnected(GuiScreen parent, String reasonKey, ITextComponent message) {
        this.parent = parent;
        this.field_146306_a = reasonKey;
        this.field_146304_f = message;
    }
}
