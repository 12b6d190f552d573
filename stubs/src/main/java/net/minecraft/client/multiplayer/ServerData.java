// Stand-in for Minecraft 1.12.2's ServerData: a server list entry.
package net.minecraft.client.multiplayer;

/**
 * Holds no ping or status data here.
 */
public class ServerData {
    private final String name;
    private final String address;
    private final boolean lan;

    public ServerData(String name, String address, boolean lan) {
        this.name = name;
        this.address = address;
        this.lan = lan;
    }

    /** The server's address, host[:port]. */
    public String address() {
        return address;
    }
}
