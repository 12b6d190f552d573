// Stand-in for Minecraft 1.12.2's CPacketClickWindow: a click on a slot of the open container, which the server
// repeats on its copy (the stand-in's only container is the player's inventory).
package net.minecraft.network.play.client;

import net.minecraft.inventory.ClickType;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;

public class CPacketClickWindow implements Packet<NetHandlerPlayServer> {
    private final int slotId;
    private final int button;
    private final ClickType type;

    public CPacketClickWindow(int slotId, int button, ClickType type) {
        this.slotId = slotId;
        this.button = button;
        this.type = type;
    }

    @Override
    public void func_148833_a(NetHandlerPlayServer handler) {
        // Unlike the game, there is no window id or transaction check, and no confirmation goes
        // back.
        handler.field_147369_b.field_71069_bz.func_184996_a(slotId, button, type, handler.field_147369_b);
    }
}
