// Stand-in for Minecraft 1.12.2's GuiDownloadTerrain: the screen shown while a world loads.
package net.minecraft.client.gui;

/**
 * Inherits pausing; Minecraft's does not pause.
 */
public class GuiDownloadTerrain extends GuiScreen {
}
