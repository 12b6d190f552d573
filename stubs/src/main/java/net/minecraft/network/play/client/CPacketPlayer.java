// Stand-in for Minecraft 1.12.2's CPacketPlayer: where the client's player looks (the stand-in's players do not
// walk, so only the rotation travels).
package net.minecraft.network.play.client;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;

public class CPacketPlayer implements Packet<NetHandlerPlayServer> {
    protected final float yaw;
    protected final float pitch;

    protected CPacketPlayer(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void func_148833_a(NetHandlerPlayServer handler) {
        // The game disconnects a player who sends a non-finite rotation; this stub copies any
        // value.
        handler.field_147369_b.field_70177_z = yaw;
        handler.field_147369_b.field_70125_A = pitch;
    }

    /** The player's new rotation. */
    public static class Rotation extends CPacketPlayer {
        public Rotation(float yaw, float pitch) {
            super(yaw, pitch);
        }
    }
}
