// Stand-in for Minecraft 1.12.2's GuiWorldSelection: the save list, opened over a parent screen.
package net.minecraft.client.gui;

/**
 * Lists no saves, unlike Minecraft's.
 */
public class GuiWorldSelection extends GuiScreen {
    private final GuiScreen parent;

    public GuiWorldSelection(GuiScreen parent) {
        this.parent = parent;
    }
}
