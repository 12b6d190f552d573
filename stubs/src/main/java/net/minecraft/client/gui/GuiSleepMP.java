// Stand-in for Minecraft 1.12.2's GuiSleepMP: the screen shown while lying in a bed.
package net.minecraft.client.gui;

/**
 * Extends GuiScreen, not GuiChat as in Minecraft.
 */
public class GuiSleepMP extends GuiScreen {
}
