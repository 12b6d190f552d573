// Stand-in for Minecraft 1.12.2's GuiTextField: a one-line text input of a screen; while focused, typed
// characters go in at the end and backspace takes the last one off.
package net.minecraft.client.gui;

public class GuiTextField extends Gui {
    private String text = "";
    private boolean focused;

    /** setText */
    public void func_146180_a(String value) {
        text = value;
    }

    /** getText */
    public String func_146179_b() {
        return text;
    }

    /** setFocused */
    public void func_146195_b(boolean focus) {
        focused = focus;
    }

    /** isFocused */
    public boolean func_146206_l() {
        return focused;
    }

    /** textboxKeyTyped: whether the field took the key. */
    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!focused) {
            return false;
        }
        if (keyCode == 14) {
            if (!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
            }
            return true;
        }
        if (typedChar >= ' ' && typedChar != 127) {
            text = text + typedChar;
            return true;
        }
        return false;
    }
}
