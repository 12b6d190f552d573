// Stand-in for Minecraft 1.12.2's GuiTextField: a one-line text input of a screen; while focused, typed
// characters go in at the cursor, backspace and delete take one off before or after it, and left, right,
// home and end move it.
package net.minecraft.client.gui;

public class GuiTextField extends Gui {
    private String text = "";
    private boolean focused;
    private int cursor;

    /** setText */
    public void func_146180_a(String value) {
        // Not cut to a maximum length, which is 32 by default in Minecraft's.
        text = value;
        cursor = value.length();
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
        // There is no selection or Ctrl shortcut here, unlike Minecraft's.
        if (keyCode == 14 || keyCode == 211) {
            int from = keyCode == 14 ? cursor - 1 : cursor;
            if (from >= 0 && from < text.length()) {
                text = text.substring(0, from) + text.substring(from + 1);
                cursor = from;
            }
            return true;
        }
        if (keyCode == 203 || keyCode == 205 || keyCode == 199 || keyCode == 207) {
            cursor = keyCode == 199 ? 0 : keyCode == 207 ? text.length()
                    : Math.max(0, Math.min(text.length(), cursor + (keyCode == 203 ? -1 : 1)));
            return true;
        }
        // The section sign passes here; Minecraft's filter refuses it.
        if (typedChar >= ' ' && typedChar != 127) {
            text = text.substring(0, cursor) + typedChar + text.substring(cursor);
            cursor++;
            return true;
        }
        return false;
    }
}
