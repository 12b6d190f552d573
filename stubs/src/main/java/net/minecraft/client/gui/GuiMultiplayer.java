// Stand-in for Minecraft 1.12.2's GuiMultiplayer: the server list, opened over a parent screen.
package net.minecraft.client.gui;

/**
 * Shows no servers, unlike Minecraft's.
 */
public class GuiMultiplayer extends GuiScreen {
    private final GuiScreen parent;

    public GuiMultiplayer(GuiScreen parent) {
        this.parent = parent;
    }
}
