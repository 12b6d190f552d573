// Stand-in for Minecraft 1.12.2's SPacketDestroyEntities: mobs the client has copies of are gone (dead, or out of
// the player's range).
package net.minecraft.network.play.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;

public class SPacketDestroyEntities implements Packet<NetHandlerPlayClient> {
    private final int[] entityIds;

    public SPacketDestroyEntities(int... entityIds) {
        this.entityIds = entityIds.clone();
    }

    @Override
    public void func_148833_a(NetHandlerPlayClient handler) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) {
            return;
        }
        for (Entity entity : new java.util.ArrayList<Entity>(mc.field_71441_e.field_72996_f)) {
            for (int id : entityIds) {
                if (entity.func_145782_y() == id && entity != mc.field_71439_g) {
                    mc.field_71441_e.func_72900_e(entity);
                }
            }
        }
    }
}
