// Stand-in for Forge 1.12.2's DimensionManager: only the members this mod calls.
package net.minecraftforge.common;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.FMLCommonHandler;

public class DimensionManager {
    public static WorldServer getWorld(int id) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null) {
            return null;
        }
        for (WorldServer world : server.field_71305_c) {
            if (world.field_73011_w.getDimension() == id) {
                return world;
            }
        }
        return null;
    }
}
