// Stand-in for Minecraft 1.12.2's SPacketSetSlot: the server sets one slot of the player's inventory (the
// stand-in sends inventory indexes; slot -1 is the stack on the pointer).
package net.minecraft.network.play.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;

public class SPacketSetSlot implements Packet<NetHandlerPlayClient> {
    private final int slot;
    private final ItemStack item;

    public SPacketSetSlot(int slot, ItemStack item) {
        this.slot = slot;
        this.item = item.func_77946_l();
    }

    @Override
    public void func_148833_a(NetHandlerPlayClient handler) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        // In the game, window id -1 marks the pointer stack; this stub has no window id.
        if (slot == -1) {
            mc.field_71439_g.field_71071_by.func_70437_b(item);
        } else {
            mc.field_71439_g.field_71071_by.func_70299_a(slot, item);
        }
    }
}
