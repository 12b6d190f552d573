// Stand-in for Minecraft 1.12.2's ScaledResolution: the display size divided by the largest whole scale
// that keeps at least 320 x 240 scaled pixels.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int scaledWidth;
    private final int scaledHeight;

    public ScaledResolution(Minecraft mc) {
        int scale = 1;
        // Ignores the GUI scale setting and the Unicode-font rounding that Minecraft applies.
        while (mc.field_71443_c / (scale + 1) >= 320 && mc.field_71440_d / (scale + 1) >= 240) {
            scale++;
        }
        scaledWidth = (int) Math.ceil(mc.field_71443_c / (double) scale);
        scaledHeight = (int) Math.ceil(mc.field_71440_d / (double) scale);
    }

    /** getScaledWidth */
    public int func_78326_a() {
        return scaledWidth;
    }

    /** getScaledHeight */
    public int func_78328_b() {
        return scaledHeight;
    }
}
