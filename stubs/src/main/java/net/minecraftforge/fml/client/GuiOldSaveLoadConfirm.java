// Stand-in for Forge 1.12.2's GuiOldSaveLoadConfirm: the question before opening a save that holds no mod loader
// data (made before the loader, or by another game): yes (button 0) opens it, no (button 1) goes back.
package net.minecraftforge.fml.client;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public class GuiOldSaveLoadConfirm extends GuiScreen {
    private final String dirName;
    private final String saveName;
    private final GuiScreen parent;

    public GuiOldSaveLoadConfirm(String dirName, String saveName, GuiScreen parent) {
        this.dirName = dirName;
        this.saveName = saveName;
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(0, field_146294_l / 2 - 104, field_146295_m - 38, 100, 20, "Yes"));
        field_146292_n.add(new GuiButton(1, field_146294_l / 2 + 4, field_146295_m - 38, 100, 20, "No"));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            // Yes opens the save at once; Forge's screen first makes a zip backup of the world,
            // which this stub does not.
            field_146297_k.func_71371_a(dirName, saveName, null);
        } else if (button.field_146127_k == 1) {
            FMLClientHandler.instance().showGuiScreen(parent);
        }
    }
}
