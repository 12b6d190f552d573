// Stand-in for Forge 1.12.2's FMLCommonHandler: only the members this mod calls. The launcher sets
// the side and the running server.
package net.minecraftforge.fml.common;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.relauncher.Side;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private Side side = Side.SERVER;
    private volatile MinecraftServer server;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public MinecraftServer getMinecraftServerInstance() {
        return server;
    }

    public void setMinecraftServerInstance(MinecraftServer server) {
        this.server = server;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    /** The side of the calling thread: the server thread is the server, any other thread the physical side. */
    public Side getEffectiveSide() {
        // Forge judges by the calling thread's name instead, so its Netty server I/O threads count
        // as server too.
        MinecraftServer running = server;
        return running != null && running.func_152345_ab() ? Side.SERVER : side;
    }

    public EventBus bus() {
        return MinecraftForge.EVENT_BUS;
    }
}
