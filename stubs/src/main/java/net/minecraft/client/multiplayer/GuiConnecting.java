// Stand-in for Minecraft 1.12.2's GuiConnecting: connecting to a server. The stand-in game has no network, so on
// its first tick it joins a dedicated server of the same process at a loopback address (see Minecraft.joinServer)
// or the connection fails and the disconnected screen shows.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.TextComponentString;

/**
 * Escape closes it and there is no Cancel button here; Minecraft's ignores keys and cancels
 * through its button.
 */
public class GuiConnecting extends GuiScreen {
    private final GuiScreen parent;
    private final String address;
    private final ServerData server;

    public GuiConnecting(GuiScreen parent, Minecraft mc, ServerData server) {
        this.parent = parent;
        this.address = server.address();
        this.server = server;
        mc.func_71403_a(null);
        mc.func_71351_a(server);
    }

    /** Connecting to a host (an IPv6 literal without brackets) and port; the client's server entry stays as it is. */
    public GuiConnecting(GuiScreen parent, Minecraft mc, String host, int port) {
        this.parent = parent;
        this.address = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
        this.server = new ServerData(host, address, false);
        mc.func_71403_a(null);
    }

    @Override
    public void updateScreen() {
        if (field_146297_k.joinServer(server)) {
            return;
        }
        field_146297_k.func_147108_a(new GuiDisconnected(parent, "connect.failed",
                new TextComponentString("No server at " + address + " (the stand-in game has no network)")));
    }
}
