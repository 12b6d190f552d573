// Stand-in for Minecraft 1.12.2's SPacketRespawn: the server has respawned the player; the client's player
// comes back at its new place and the death screen closes.
package net.minecraft.network.play.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.Packet;

public class SPacketRespawn implements Packet<NetHandlerPlayClient> {
    /**
     * The game's packet carries the dimension, difficulty, game type and world type, not health or
     * a place.
     */
    private final float health;
    private final double x;
    private final double y;
    private final double z;

    public SPacketRespawn(float health, double x, double y, double z) {
        this.health = health;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void func_148833_a(NetHandlerPlayClient handler) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        mc.field_71439_g.field_70128_L = false;
        mc.field_71439_g.func_70606_j(health);
        mc.field_71439_g.func_70107_b(x, y, z);
        if (mc.field_71462_r instanceof GuiGameOver) {
            mc.func_147108_a(null);
        }
    }
}
