// Stand-in for Minecraft 1.12.2's GuiGameOver: the death screen; the game runs on behind it.
package net.minecraft.client.gui;

/**
 * There is no respawn button, unlike Minecraft's.
 */
public class GuiGameOver extends GuiScreen {
    @Override
    public boolean func_73868_f() {
        return false;
    }
}
