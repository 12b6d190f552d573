// Stand-in for Minecraft 1.12.2's GuiButton: a labelled button of a screen, pressed by a click inside it while it
// is enabled and visible.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/**
 * There is no drawButton or press sound here, unlike Minecraft's, which draws itself and plays a
 * click when pressed.
 */
public class GuiButton extends Gui {
    /** id */
    public int field_146127_k;
    /** displayString */
    public String field_146126_j;
    /** x */
    public int field_146128_h;
    /** y */
    public int field_146129_i;
    /** width */
    public int field_146120_f;
    /** height */
    public int field_146121_g;
    /** enabled */
    public boolean field_146124_l = true;
    /** visible */
    public boolean field_146125_m = true;

    public GuiButton(int id, int x, int y, String text) {
        this(id, x, y, 200, 20, text);
    }

    public GuiButton(int id, int x, int y, int width, int height, String text) {
        this.field_146127_k = id;
        this.field_146128_h = x;
        this.field_146129_i = y;
        this.field_146120_f = width;
        this.field_146121_g = height;
        this.field_146126_j = text;
    }

    /** mousePressed: whether a click at the point presses this button. */
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        return field_146124_l && field_146125_m && mouseX >= field_146128_h && mouseY >= field_146129_i
                && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
    }
}
