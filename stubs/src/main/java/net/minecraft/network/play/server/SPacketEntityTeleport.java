// Stand-in for Minecraft 1.12.2's SPacketEntityTeleport: a mob the client has a copy of moved, turned or changed
// its health.
package net.minecraft.network.play.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.network.Packet;

public class SPacketEntityTeleport implements Packet<NetHandlerPlayClient> {
    private final int entityId;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final float health;

    public SPacketEntityTeleport(EntityLivingBase entity) {
        this.entityId = entity.func_145782_y();
        this.x = entity.field_70165_t;
        this.y = entity.field_70163_u;
        this.z = entity.field_70161_v;
        this.yaw = entity.field_70177_z;
        this.pitch = entity.field_70125_A;
        // The game's packet has no health, which it sends in entity metadata, and its client moves
        // the entity over a few ticks.
        this.health = entity.func_110143_aJ();
    }

    @Override
    public void func_148833_a(NetHandlerPlayClient handler) {
        Minecraft mc = Minecraft.func_71410_x();
        for (Entity entity : mc.field_71441_e == null ? new java.util.ArrayList<Entity>() : mc.field_71441_e.field_72996_f) {
            if (entity.func_145782_y() == entityId && entity != mc.field_71439_g) {
                entity.func_70012_b(x, y, z, yaw, pitch);
                ((EntityLivingBase) entity).func_70606_j(health);
            }
        }
    }
}
