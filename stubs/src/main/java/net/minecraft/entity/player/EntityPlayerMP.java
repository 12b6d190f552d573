// Stand-in for Minecraft 1.12.2's EntityPlayerMP: a player on the server, with only the members this
// mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.server.management.UserListOpsEntry;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer {
    /** mcServer */
    public final MinecraftServer field_71133_b;
    /** connection */
    public NetHandlerPlayServer field_71135_a;
    /** interactionManager */
    public final PlayerInteractionManager field_71134_c;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile,
            PlayerInteractionManager interactionManager) {
        super(world, profile);
        this.field_71133_b = server;
        this.field_71134_c = interactionManager;
    }

    @Override
    public void func_145747_a(ITextComponent component) {
        if (field_71135_a != null) {
            field_71135_a.func_147359_a(new SPacketChat(component, false));
        }
    }

    @Override
    public void func_146105_b(ITextComponent message, boolean actionBar) {
        if (field_71135_a != null) {
            field_71135_a.func_147359_a(new SPacketChat(message, actionBar));
        }
    }

    /** canUseCommand: an operator's level, or the server's op level for the single-player owner with cheats. */
    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        if (!field_71133_b.func_184103_al().func_152596_g(func_146103_bH())) {
            return permLevel <= 0;
        }
        UserListOpsEntry entry = field_71133_b.func_184103_al().func_152603_m().func_152683_b(func_146103_bH());
        int level = entry != null ? entry.func_152644_a() : field_71133_b.func_110455_j();
        return level >= permLevel;
    }

    @Override
    public boolean func_174792_t_() {
        return field_71133_b.field_71305_c[0].func_82736_K().func_82766_b("sendCommandFeedback");
    }

    @Override
    public MinecraftServer func_184102_h() {
        return field_71133_b;
    }

    /** getServerWorld */
    public WorldServer func_71121_q() {
        return (WorldServer) field_70170_p;
    }
}
