// Stand-in for Minecraft 1.12.2's CPacketHeldItemChange: the client selected another hotbar slot.
package net.minecraft.network.play.client;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;

public class CPacketHeldItemChange implements Packet<NetHandlerPlayServer> {
    private final int slot;

    public CPacketHeldItemChange(int slot) {
        this.slot = slot;
    }

    @Override
    public void func_148833_a(NetHandlerPlayServer handler) {
        // Bad slots are dropped silently; vanilla logs a warning.
        if (slot >= 0 && slot < 9) {
            handler.field_147369_b.field_71071_by.field_70461_c = slot;
        }
    }
}
