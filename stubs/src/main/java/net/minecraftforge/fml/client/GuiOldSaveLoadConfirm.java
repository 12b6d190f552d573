// Stand-in for Forge 1.12.2's GuiOldSaveLoadConfirm: the question before opening a save from an older Forge.
package net.minecraftforge.fml.client;

import net.minecraft.client.gui.GuiScreen;

public class GuiOldSaveLoadConfirm extends GuiScreen {
}
