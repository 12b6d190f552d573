// Stand-in for Minecraft 1.12.2's GuiScreenWorking: a progress screen of a long task.
package net.minecraft.client.gui;

/**
 * Takes no progress updates here, unlike Minecraft's.
 */
public class GuiScreenWorking extends GuiScreen {
}
