// Stand-in for Minecraft 1.12.2's Framebuffer: what a frame is drawn into, of the display's size.
package net.minecraft.client.shader;

public class Framebuffer {
    /** framebufferWidth */
    public int field_147621_c;
    /** framebufferHeight */
    public int field_147618_d;

    public Framebuffer(int width, int height) {
        this.field_147621_c = width;
        this.field_147618_d = height;
    }
}
