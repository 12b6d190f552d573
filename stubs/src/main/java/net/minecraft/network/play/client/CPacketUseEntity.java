// Stand-in for Minecraft 1.12.2's CPacketUseEntity: the client's player attacks an entity (by id) in its world.
package net.minecraft.network.play.client;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;
import net.minecraft.util.DamageSource;

public class CPacketUseEntity implements Packet<NetHandlerPlayServer> {
    private final int entityId;

    public CPacketUseEntity(Entity entity) {
        this.entityId = entity.func_145782_y();
    }

    /** The attack does one point of damage, as a bare hand does. */
    @Override
    public void func_148833_a(NetHandlerPlayServer handler) {
        EntityPlayerMP player = handler.field_147369_b;
        for (Entity entity : player.field_70170_p.field_72996_f) {
            // Unlike the game, there is no reach check, and the damage never comes from the held
            // item.
            if (entity.func_145782_y() == entityId && entity != player && entity instanceof EntityLivingBase) {
                ((EntityLivingBase) entity).func_70097_a(new DamageSource("player", player, player), 1.0F);
            }
        }
    }
}
