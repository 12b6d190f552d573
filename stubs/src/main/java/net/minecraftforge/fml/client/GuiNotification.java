// Stand-in for Forge 1.12.2's GuiNotification: shows a startup question's text with one button that finishes it.
package net.minecraftforge.fml.client;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.StartupQuery;

public class GuiNotification extends GuiScreen {
    /** The question shown. */
    private final StartupQuery query;

    public GuiNotification(StartupQuery query) {
        this.query = query;
    }

    @Override
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(0, field_146294_l / 2 - 100, field_146295_m - 38, "Done"));
    }

    /** A button closes the screen, then the question is finished: button 0 says yes. */
    @Override
    protected void func_146284_a(GuiButton button) {
        FMLClientHandler.instance().showGuiScreen(null);
        // Forge's GuiNotification only finishes the query; this stub also sets the result, for any
        // button.
        query.setResult(button.field_146127_k == 0);
        query.finish();
    }
}
