// Stand-in for Minecraft 1.12.2's SPacketSpawnMob: a mob near the player, which the client's world gets a copy of
// (same number, identity, place and health).
package net.minecraft.network.play.server;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.network.Packet;
import net.minecraft.util.ResourceLocation;

public class SPacketSpawnMob implements Packet<NetHandlerPlayClient> {
    private final int entityId;
    private final UUID uniqueId;
    private final ResourceLocation type;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final float health;

    public SPacketSpawnMob(EntityLivingBase entity) {
        this.entityId = entity.func_145782_y();
        this.uniqueId = entity.func_110124_au();
        // The game sends a numeric registry id, the motion and data watcher entries, not a name
        // and health.
        this.type = EntityList.func_191301_a(entity);
        this.x = entity.field_70165_t;
        this.y = entity.field_70163_u;
        this.z = entity.field_70161_v;
        this.yaw = entity.field_70177_z;
        this.pitch = entity.field_70125_A;
        this.health = entity.func_110143_aJ();
    }

    @Override
    public void func_148833_a(NetHandlerPlayClient handler) {
        Minecraft mc = Minecraft.func_71410_x();
        Entity entity = mc.field_71441_e == null ? null : EntityList.func_188429_b(type, mc.field_71441_e);
        if (entity instanceof EntityLivingBase) {
            entity.func_145769_d(entityId);
            entity.func_184221_a(uniqueId);
            entity.func_70012_b(x, y, z, yaw, pitch);
            ((EntityLivingBase) entity).func_70606_j(health);
            // The game adds the copy with addEntityToWorld under the sent id.
            mc.field_71441_e.func_72838_d(entity);
        }
    }
}
