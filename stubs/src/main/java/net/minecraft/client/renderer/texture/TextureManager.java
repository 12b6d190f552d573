// Stand-in for Minecraft 1.12.2's TextureManager: which texture is bound for drawing (the stand-in draws nothing).
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private ResourceLocation bound;

    /** bindTexture */
    public void func_110577_a(ResourceLocation resource) {
        bound = resource;
    }
}
