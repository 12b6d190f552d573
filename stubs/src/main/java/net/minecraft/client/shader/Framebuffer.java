// Stand-in for Minecraft 1.12.2's Framebuffer: what a frame is drawn into (the stand-in draws nothing into it).
package net.minecraft.client.shader;

public class Framebuffer {
}
