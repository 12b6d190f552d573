// Stand-in for Minecraft 1.12.2's GuiConnecting: connecting to a server. The stand-in game has no network
// servers, so on its first tick the connection fails and the disconnected screen shows.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.TextComponentString;

public class GuiConnecting extends GuiScreen {
    private final GuiScreen parent;
    private final String address;

    public GuiConnecting(GuiScreen parent, Minecraft mc, ServerData server) {
        this.parent = parent;
        this.address = server.address();
        mc.func_71403_a(null);
        mc.func_71351_a(server);
    }

    @Override
    public void updateScreen() {
        field_146297_k.func_147108_a(new GuiDisconnected(parent, "connect.failed",
                new TextComponentString("No server at " + address + " (the stand-in game has no network)")));
    }
}
