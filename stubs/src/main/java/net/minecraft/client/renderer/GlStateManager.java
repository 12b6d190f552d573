// Stand-in for Minecraft 1.12.2's GlStateManager: the GL state the overlays set (no renderer behind it).
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public class GlStateManager {
    private static final float[] COLOR = {1F, 1F, 1F, 1F};

    /** enableBlend */
    public static void func_179147_l() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    /** disableBlend */
    public static void func_179084_k() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** color */
    public static void func_179131_c(float red, float green, float blue, float alpha) {
        COLOR[0] = red;
        COLOR[1] = green;
        COLOR[2] = blue;
        COLOR[3] = alpha;
    }
}
