// Stand-in for Minecraft 1.12.2's RenderGlobal: the world's renderer; the stand-in has none to rebuild, so it
// only counts how often it was asked to.
package net.minecraft.client.renderer;

public class RenderGlobal {
    private int reloads;

    /** loadRenderers: the world is drawn again from scratch. */
    public void func_174979_m() {
        reloads++;
    }
}
