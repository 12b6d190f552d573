// Stand-in for Minecraft 1.12.2's GuiContainer: a screen over a container's slots.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;

public abstract class GuiContainer extends GuiScreen {
}
