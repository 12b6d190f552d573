// Stand-in for Forge 1.12.2's FMLNetworkEvent: the client's connection to a server opening and closing.
package net.minecraftforge.fml.common.network;

import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Forge's events also carry the net handler and side, and the connect event whether the server is
 * local.
 */
public class FMLNetworkEvent extends Event {
    private final NetworkManager manager;

    FMLNetworkEvent(NetworkManager manager) {
        this.manager = manager;
    }

    public NetworkManager getManager() {
        return manager;
    }

    /** The client has connected to a server. */
    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
        public ClientConnectedToServerEvent(NetworkManager manager) {
            super(manager);
        }
    }

    /** The client's connection to its server has closed. */
    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
        public ClientDisconnectionFromServerEvent(NetworkManager manager) {
            super(manager);
        }
    }
}
