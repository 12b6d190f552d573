// Stand-in for Minecraft 1.12.2's GuiWinGame: the credits shown after the End.
package net.minecraft.client.gui;

/**
 * Escape only closes; Minecraft's requests a respawn.
 */
public class GuiWinGame extends GuiScreen {
}
