// Stand-in for Minecraft 1.12.2's CPacketClientStatus: the client asks to respawn after dying.
package net.minecraft.network.play.client;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;

public class CPacketClientStatus implements Packet<NetHandlerPlayServer> {
    public enum State {
        PERFORM_RESPAWN
    }

    private final State status;

    public CPacketClientStatus(State status) {
        this.status = status;
    }

    @Override
    public void func_148833_a(NetHandlerPlayServer handler) {
        // Skips vanilla's End-exit and hardcore branches; only the plain respawn remains.
        if (status == State.PERFORM_RESPAWN && handler.field_147369_b.func_110143_aJ() <= 0F) {
            handler.field_147369_b.func_184102_h().func_184103_al().func_72368_a(handler.field_147369_b, 0, false);
        }
    }
}
