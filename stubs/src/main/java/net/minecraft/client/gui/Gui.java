// Stand-in for Minecraft 1.12.2's Gui: the drawing helpers of screens and overlays. The stand-in has no
// renderer, so a rectangle draws nothing and text drawing only measures.
package net.minecraft.client.gui;

/**
 * drawRect and drawTexturedModalRect draw nothing here, unlike Minecraft's.
 */
public class Gui {
    /** drawRect: a filled rectangle (nothing to draw on in the stand-in). */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }

    /** drawCenteredString: the text centred on x. */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x - font.func_78256_a(text) / 2, y, color);
    }

    /** drawTexturedModalRect: a part of the bound texture (nothing to draw on in the stand-in). */
    public void func_73729_b(int x, int y, int textureX, int textureY, int width, int height) {
    }
}
