// Stand-in for Forge 1.12.2's FMLClientHandler: the client side of the loader.
package net.minecraftforge.fml.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiWorldSelection;
import net.minecraft.world.storage.WorldSummary;

public class FMLClientHandler {
    private static final FMLClientHandler INSTANCE = new FMLClientHandler();

    public static FMLClientHandler instance() {
        return INSTANCE;
    }

    /** Opens a save from the world list (the stand-in's saves need no question first). */
    public void tryLoadExistingWorld(GuiWorldSelection selectWorldGUI, WorldSummary comparator) {
        Minecraft.func_71410_x().func_71371_a(comparator.func_75786_a(), comparator.func_75786_a(), null);
    }
}
