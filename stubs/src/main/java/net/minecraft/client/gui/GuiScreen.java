// Stand-in for Minecraft 1.12.2's GuiScreen: a screen gets the client, its scaled size and the font when it
// opens, the keys typed while it is open (Escape closes it), the mouse buttons, and a drawScreen call each
// frame. It pauses a single-player game unless it says otherwise.
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.util.text.ITextComponent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    /** mc */
    public Minecraft field_146297_k;
    /** width */
    public int field_146294_l;
    /** height */
    public int field_146295_m;
    /** fontRenderer */
    protected FontRenderer field_146289_q;

    /** setWorldAndResolution: the screen opens on the client at the given scaled size. */
    public void setWorldAndResolution(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
    }

    /** drawScreen */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    /** keyTyped: Escape closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** mouseClicked */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
    }

    /** mouseReleased */
    protected void func_146286_b(int mouseX, int mouseY, int state) {
    }

    /** doesGuiPauseGame */
    public boolean func_73868_f() {
        return true;
    }

    /** drawDefaultBackground: the dimmed backdrop (nothing to draw on in the stand-in). */
    public void func_146276_q_() {
    }

    /** handleComponentHover: the stand-in's chat components carry no hover text. */
    protected void func_175272_a(ITextComponent component, int x, int y) {
    }

    /** handleComponentClick: the stand-in's chat components carry no click action. */
    public boolean func_175276_a(ITextComponent component) {
        return false;
    }

    /** updateScreen: once a client tick while open. */
    public void updateScreen() {
    }

    /** onGuiClosed */
    public void onGuiClosed() {
    }

    /** The keyboard event just read: a key going down is typed into the screen. */
    public void handleKeyboardInput() throws IOException {
        if (Keyboard.getEventKeyState()) {
            func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
        }
    }

    /** The mouse event just read: a button going down or up at the cursor, in scaled coordinates. */
    public void handleMouseInput() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        if (Mouse.getEventButton() < 0) {
            return;
        }
        if (Mouse.getEventButtonState()) {
            func_73864_a(x, y, Mouse.getEventButton());
        } else {
            func_146286_b(x, y, Mouse.getEventButton());
        }
    }
}
