// Stand-in for Minecraft 1.12.2's NetHandlerPlayServer: the server end of a player's connection.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.relauncher.Side;

public class NetHandlerPlayServer implements INetHandler {
    private final MinecraftServer server;
    private final NetworkManager netManager;
    /** player */
    public EntityPlayerMP field_147369_b;
    /** targetPos: a teleport the client has not confirmed yet; the stand-in's teleports need no confirmation. */
    private Vec3d field_184362_y;

    public NetHandlerPlayServer(MinecraftServer server, NetworkManager netManager, EntityPlayerMP player) {
        this.server = server;
        this.netManager = netManager;
        this.field_147369_b = player;
        player.field_71135_a = this;
        netManager.func_150719_a(this);
    }

    /** getNetworkManager */
    public NetworkManager func_147362_b() {
        return netManager;
    }

    /** sendPacket */
    public void func_147359_a(Packet<?> packet) {
        netManager.func_179290_a(packet);
    }

    /** disconnect: the player leaves the server. */
    public void func_194028_b(ITextComponent reason) {
        // Unlike the game, no disconnect packet goes to the client, and the player is removed here
        // at once rather than through a scheduled disconnection check.
        netManager.func_150718_a(reason);
        server.func_184103_al().func_72367_e(field_147369_b);
    }

    /** onDisconnect: the client closed the connection, so the player leaves. */
    @Override
    public void func_147231_a(ITextComponent reason) {
        server.func_184103_al().func_72367_e(field_147369_b);
    }

    /** A mod channel's payload from the client goes to its channel's server-side handler. */
    @Override
    public void handlePacket(Packet<?> packet) {
        if (packet instanceof FMLProxyPacket) {
            NetworkRegistry.INSTANCE.deliver((FMLProxyPacket) packet, this, Side.SERVER);
        } else {
            ((Packet<NetHandlerPlayServer>) packet).func_148833_a(this);
        }
    }
}
