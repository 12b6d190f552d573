// Stand-in for Forge 1.12.2's IModGuiFactory: a mod's factory for its configuration screen.
package net.minecraftforge.fml.client;

import net.minecraft.client.gui.GuiScreen;

/**
 * Forge's interface also declares initialize and runtimeGuiCategories.
 */
public interface IModGuiFactory {
    boolean hasConfigGui();

    GuiScreen createConfigGui(GuiScreen parentScreen);
}
