// Stand-in for Minecraft 1.12.2's GuiIngameMenu: the pause menu, which pauses a single-player game. Of its
// buttons the stand-in has "Back to Game" (id 4) and "Save and Quit to Title" (id 1).
package net.minecraft.client.gui;

public class GuiIngameMenu extends GuiScreen {
    @Override
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(4, field_146294_l / 2 - 100, field_146295_m / 4 + 8, "Back to Game"));
        field_146292_n.add(new GuiButton(1, field_146294_l / 2 - 100, field_146295_m / 4 + 104, "Save and Quit to Title"));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 4) {
            field_146297_k.func_147108_a(null);
        } else if (button.field_146127_k == 1) {
            field_146297_k.field_71441_e.func_72882_A();
            field_146297_k.func_71403_a(null);
            // Always the title screen here; Minecraft's returns to the server list after
            // multiplayer.
            field_146297_k.func_147108_a(new GuiMainMenu());
        }
    }
}
