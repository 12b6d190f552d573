// Stand-in for Minecraft 1.12.2's GuiIngameMenu: the pause menu, which pauses a single-player game.
package net.minecraft.client.gui;

public class GuiIngameMenu extends GuiScreen {
}
