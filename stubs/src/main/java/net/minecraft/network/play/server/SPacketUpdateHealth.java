// Stand-in for Minecraft 1.12.2's SPacketUpdateHealth: the player's health; at zero the client shows the death
// screen.
package net.minecraft.network.play.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.Packet;

public class SPacketUpdateHealth implements Packet<NetHandlerPlayClient> {
    /**
     * The game's packet also carries food level and saturation.
     */
    private final float health;

    public SPacketUpdateHealth(float health) {
        this.health = health;
    }

    @Override
    public void func_148833_a(NetHandlerPlayClient handler) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        mc.field_71439_g.func_70606_j(health);
        if (health <= 0F && !(mc.field_71462_r instanceof GuiGameOver)) {
            mc.func_147108_a(new GuiGameOver());
        }
    }
}
