// Stand-in for Minecraft 1.12.2's NetworkManager: one end of a player's connection. The stand-in
// game has no sockets: a local channel (the integrated server's own player) or a loopback "remote"
// one hands packets straight to the other side's handler.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.function.Consumer;

public class NetworkManager {
    private final boolean local;
    private final SocketAddress remoteAddress;
    private final Consumer<Packet<?>> receiver;
    private boolean open = true;

    public NetworkManager(boolean local, SocketAddress remoteAddress, Consumer<Packet<?>> receiver) {
        this.local = local;
        this.remoteAddress = remoteAddress;
        this.receiver = receiver;
    }

    /** isLocalChannel */
    public boolean func_150731_c() {
        return local;
    }

    /** getRemoteAddress */
    public SocketAddress func_74430_c() {
        return remoteAddress;
    }

    /** sendPacket */
    public void func_179290_a(Packet<?> packet) {
        if (open) {
            receiver.accept(packet);
        }
    }

    /** isChannelOpen */
    public boolean func_150724_d() {
        return open;
    }

    /** closeChannel */
    public void func_150718_a(Object reason) {
        open = false;
    }
}
