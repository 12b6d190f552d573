// Stand-in for Minecraft 1.12.2's GuiMainMenu: the title screen, with the buttons to the save list, the server
// list, the mod list and out of the game.
package net.minecraft.client.gui;

import net.minecraftforge.fml.client.GuiModList;

public class GuiMainMenu extends GuiScreen {
    @Override
    public void func_73866_w_() {
        // Four buttons only; Minecraft's title screen also has Options and Language buttons.
        int top = field_146295_m / 4 + 48;
        field_146292_n.add(new GuiButton(1, field_146294_l / 2 - 100, top, "Singleplayer"));
        field_146292_n.add(new GuiButton(2, field_146294_l / 2 - 100, top + 24, "Multiplayer"));
        field_146292_n.add(new GuiButton(6, field_146294_l / 2 - 100, top + 48, "Mods"));
        field_146292_n.add(new GuiButton(4, field_146294_l / 2 - 100, top + 72, "Quit Game"));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 1) {
            field_146297_k.func_147108_a(new GuiWorldSelection(this));
        } else if (button.field_146127_k == 2) {
            field_146297_k.func_147108_a(new GuiMultiplayer(this));
        } else if (button.field_146127_k == 6) {
            field_146297_k.func_147108_a(new GuiModList(this));
        } else if (button.field_146127_k == 4) {
            field_146297_k.func_71400_g();
        }
    }
}
