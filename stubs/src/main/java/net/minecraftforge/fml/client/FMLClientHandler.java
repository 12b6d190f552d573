// Stand-in for Forge 1.12.2's FMLClientHandler: the client side of the loader.
package net.minecraftforge.fml.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiWorldSelection;
import net.minecraft.world.storage.WorldSummary;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ModContainer;

public class FMLClientHandler {
    private static final FMLClientHandler INSTANCE = new FMLClientHandler();

    public static FMLClientHandler instance() {
        return INSTANCE;
    }

    /** Opens a save from the world list; a save without the loader's data asks first (GuiOldSaveLoadConfirm). */
    public void tryLoadExistingWorld(GuiWorldSelection selectWorldGUI, WorldSummary summary) {
        String folder = summary.func_75786_a();
        if (summary.hasModData()) {
            Minecraft.func_71410_x().func_71371_a(folder, folder, null);
        } else {
            showGuiScreen(new GuiOldSaveLoadConfirm(folder, folder, selectWorldGUI));
        }
    }

    /** Shows a screen (null: none, so the title screen when no world is open). */
    public void showGuiScreen(Object screen) {
        Minecraft.func_71410_x().func_147108_a((GuiScreen) screen);
    }

    /** The mod's configuration screen factory, made from its @Mod guiFactory class; null when it names none. */
    public IModGuiFactory getGuiFactoryFor(ModContainer container) {
        // A new factory is made on every call in this stub; Forge makes each mod's factory once
        // while loading and hands back that same one.
        Mod info = container.getMod() == null ? null : container.getMod().getClass().getAnnotation(Mod.class);
        if (info == null || info.guiFactory().isEmpty()) {
            return null;
        }
        try {
            return (IModGuiFactory) Class.forName(info.guiFactory()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the gui factory of " + container.getModId(), e);
        }
    }
}
