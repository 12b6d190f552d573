// Stand-in for Forge 1.12.2's NetworkRegistry: the mod channels by name.
package net.minecraftforge.fml.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.INetHandler;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, SimpleNetworkWrapper> channels = new ConcurrentHashMap<String, SimpleNetworkWrapper>();

    /** A new channel under the name; a game started again in the same process replaces the old one. */
    public SimpleNetworkWrapper newSimpleChannel(String name) {
        SimpleNetworkWrapper wrapper = new SimpleNetworkWrapper(name);
        // A name already in use just gets the new channel here; Forge throws on a channel name
        // already registered.
        channels.put(name, wrapper);
        return wrapper;
    }

    /** Hands a payload that arrived on a connection to its channel; a payload of an unknown channel is dropped. */
    public void deliver(FMLProxyPacket packet, INetHandler handler, Side side) {
        SimpleNetworkWrapper wrapper = channels.get(packet.channel());
        if (wrapper != null) {
            wrapper.receive(packet.payload(), handler, side);
        }
    }
}
