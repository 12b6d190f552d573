// Stand-in for Forge 1.12.2's GuiModList: the loaded mods (a mod that belongs to another is listed under it, not
// as a row), one row per mod, one of them selected. "Done" goes back.
package net.minecraftforge.fml.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

public class GuiModList extends GuiScreen {
    private final GuiScreen parent;
    /** The rows, in load order. */
    private final List<ModContainer> mods = new ArrayList<ModContainer>();
    private GuiScrollingList modList;

    public GuiModList(GuiScreen parent) {
        this.parent = parent;
        for (ModContainer mod : Loader.instance().getModList()) {
            if (mod.getMetadata().parentMod == null) {
                mods.add(mod);
            }
        }
    }

    @Override
    public void func_73866_w_() {
        modList = new GuiScrollingList(32, field_146295_m - 38, 35);
        // Only a Done button is added here; Forge's screen also has buttons to open or disable the
        // selected mod and shows its details.
        field_146292_n.add(new GuiButton(6, field_146294_l / 2 - 75, field_146295_m - 38, 200, 20, "Done"));
    }

    /** Selects the mod on a row. */
    public void selectModIndex(int index) {
        modList.select(index);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 6) {
            field_146297_k.func_147108_a(parent);
        }
    }
}
