// Stand-in for Minecraft 1.12.2's NetHandlerPlayClient: the client's end of its connection. Chat goes to the
// chat (or above the hotbar), a mod channel's payload to its channel's client-side handler; when the server
// closes the connection the client leaves the world.
package net.minecraft.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.relauncher.Side;

public class NetHandlerPlayClient implements INetHandler {
    private final Minecraft mc;
    private final NetworkManager netManager;

    public NetHandlerPlayClient(Minecraft mc, NetworkManager netManager) {
        this.mc = mc;
        this.netManager = netManager;
        netManager.func_150719_a(this);
    }

    /** getNetworkManager */
    public NetworkManager func_147298_b() {
        return netManager;
    }

    /** sendPacket */
    public void func_147297_a(Packet<?> packet) {
        netManager.func_179290_a(packet);
    }

    /** handleTitle */
    public void handleTitle(net.minecraft.network.play.server.SPacketTitle.Type type, ITextComponent message) {
        // Minecraft's also applies fade times, clears and resets; here a packet without text does
        // nothing.
        if (message != null) {
            mc.field_71456_v.displayTitle(type.name().toLowerCase(), message);
        }
    }

    @Override
    public void handlePacket(Packet<?> packet) {
        if (packet instanceof SPacketChat) {
            SPacketChat chat = (SPacketChat) packet;
            // No Forge ClientChatReceivedEvent is posted here, unlike Forge's client, which lets
            // handlers change or cancel the message first.
            if (chat.isActionBar()) {
                mc.field_71456_v.setOverlayMessage(chat.func_148915_c());
            } else {
                mc.field_71456_v.func_146158_b().func_146227_a(chat.func_148915_c());
            }
        } else if (packet instanceof FMLProxyPacket) {
            NetworkRegistry.INSTANCE.deliver((FMLProxyPacket) packet, this, Side.CLIENT);
        } else {
            ((Packet<NetHandlerPlayClient>) packet).func_148833_a(this);
        }
    }

    /** onDisconnect: the server closed the connection. */
    @Override
    public void func_147231_a(ITextComponent reason) {
        mc.disconnected(this, reason);
    }
}
