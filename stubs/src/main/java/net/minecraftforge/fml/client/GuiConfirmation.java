// Stand-in for Forge 1.12.2's GuiConfirmation: a startup question answered yes (button 0) or no (button 1).
package net.minecraftforge.fml.client;

import net.minecraft.client.gui.GuiButton;
import net.minecraftforge.fml.common.StartupQuery;

public class GuiConfirmation extends GuiNotification {
    public GuiConfirmation(StartupQuery query) {
        super(query);
    }

    @Override
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(0, field_146294_l / 2 - 104, field_146295_m - 38, 100, 20, "Yes"));
        field_146292_n.add(new GuiButton(1, field_146294_l / 2 + 4, field_146295_m - 38, 100, 20, "No"));
    }
}
