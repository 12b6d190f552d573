// Stand-in for Minecraft 1.12.2's WorldSettings: how a new world is made (the stand-in's worlds are flat).
package net.minecraft.world;

public final class WorldSettings {
}
