// Stand-in for Minecraft 1.12.2's CPacketPlayerDigging: of its actions the stand-in has only dropping the held
// item (one, or the whole stack).
package net.minecraft.network.play.client;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;

public class CPacketPlayerDigging implements Packet<NetHandlerPlayServer> {
    public enum Action {
        DROP_ALL_ITEMS, DROP_ITEM
    }

    private final Action action;

    public CPacketPlayerDigging(Action action) {
        this.action = action;
    }

    @Override
    public void func_148833_a(NetHandlerPlayServer handler) {
        handler.field_147369_b.func_71040_bB(action == Action.DROP_ALL_ITEMS);
    }
}
