// Stand-in for Minecraft 1.12.2's NetworkManager: one end of a player's connection. The stand-in game has
// no sockets: each end has a netty channel (an EmbeddedChannel, whose inbound buffer holds what arrived and
// whose event loop runs the tasks queued on it); the two ends of a connection (a local channel between the
// integrated server and its client, or a loopback one to a dedicated server) send into each other, and a lone
// "remote" end hands what it sends to a consumer.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Consumer;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public class NetworkManager {
    private final boolean local;
    private final SocketAddress remoteAddress;
    private final Consumer<Packet<?>> receiver;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private NetworkManager peer;
    private INetHandler netHandler;
    private boolean open = true;
    private boolean reading;

    public NetworkManager(boolean local, SocketAddress remoteAddress, Consumer<Packet<?>> receiver) {
        this.local = local;
        this.remoteAddress = remoteAddress;
        this.receiver = receiver;
    }

    /** A local channel: the client's end first, the server's end second, each sending into the other. */
    public static NetworkManager[] localPair() {
        return pair(true, null, null);
    }

    /**
     * A connection over loopback to a server of this machine (not a local channel): the client's end first, whose
     * remote is the server at 127.0.0.1:25565, then the server's end, whose remote is the client at a loopback port.
     */
    public static NetworkManager[] loopbackPair() {
        // The ports are fixed here; a real client end gets a port chosen by the system.
        return pair(false, new InetSocketAddress("127.0.0.1", 25565), new InetSocketAddress("127.0.0.1", 50000));
    }

    private static NetworkManager[] pair(boolean local, SocketAddress server, SocketAddress client) {
        final NetworkManager[] ends = new NetworkManager[2];
        ends[0] = new NetworkManager(local, server, packet -> ends[1].arrive(packet));
        ends[1] = new NetworkManager(local, client, packet -> ends[0].arrive(packet));
        ends[0].peer = ends[1];
        ends[1].peer = ends[0];
        return ends;
    }

    /** setNetHandler: what handles the packets arriving at this end. */
    public void func_150719_a(INetHandler handler) {
        netHandler = handler;
        func_74428_b();
    }

    /** isLocalChannel */
    public boolean func_150731_c() {
        return local;
    }

    /** getRemoteAddress */
    public SocketAddress func_74430_c() {
        return remoteAddress;
    }

    /** The netty channel of this end. */
    public Channel channel() {
        return channel;
    }

    /** sendPacket */
    public void func_179290_a(Packet<?> packet) {
        // Unlike the game, which queues packets sent while the channel is closed and flushes them
        // later, this stub drops them.
        if (open) {
            receiver.accept(packet);
        }
    }

    /** A packet from the other end: kept in the channel, and handled at once while this end reads. */
    private void arrive(Packet<?> packet) {
        if (open) {
            channel.writeInbound(packet);
            func_74428_b();
        }
    }

    /** processReceivedPackets: hands what arrived to the handler while reading is on, then runs the channel's tasks. */
    public void func_74428_b() {
        // A packet sent in answer while this end is handling one is handled after it, in arrival order.
        if (reading) {
            return;
        }
        reading = true;
        try {
            Object packet;
            while (netHandler != null && channel.config().isAutoRead() && (packet = channel.readInbound()) != null) {
                netHandler.handlePacket((Packet<?>) packet);
            }
            channel.runPendingTasks();
        } finally {
            reading = false;
        }
    }

    /** disableAutoRead: packets that arrive stay in the channel until reading is on again. */
    public void func_150721_g() {
        channel.config().setAutoRead(false);
    }

    /** isChannelOpen */
    public boolean func_150724_d() {
        return open;
    }

    /** closeChannel: this end closes and the other end's handler hears of the disconnection. */
    public void func_150718_a(ITextComponent reason) {
        if (!open) {
            return;
        }
        open = false;
        channel.close();
        // In the game, the end that closes tells its own handler through its next disconnection
        // check; here only the other end's handler hears, at once, and this end's handler never
        // does.
        if (peer != null) {
            peer.closedByPeer(reason);
        }
    }

    private void closedByPeer(ITextComponent reason) {
        if (open) {
            open = false;
            channel.close();
            if (netHandler != null) {
                // The game's default reason is the translation multiplayer.disconnect.generic, not
                // this plain text.
                netHandler.func_147231_a(reason != null ? reason : new TextComponentString("Disconnected"));
            }
        }
    }
}
