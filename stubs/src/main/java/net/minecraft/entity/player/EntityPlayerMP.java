// Stand-in for Minecraft 1.12.2's EntityPlayerMP: a player on the server, with only the members this
// mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.network.play.server.SPacketDestroyEntities;
import net.minecraft.network.play.server.SPacketEntityTeleport;
import net.minecraft.network.play.server.SPacketSpawnMob;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.network.play.server.SPacketUpdateHealth;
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
    /** The health last sent to the client (-1: none yet). */
    private float sentHealth = -1F;
    /** The inventory as last sent to the client; the last entry is the stack on the pointer. */
    private final List<ItemStack> sentInventory = new ArrayList<ItemStack>();
    /** The mobs the client has copies of, by number: place, rotation and health as last sent. */
    private final Map<Integer, List<Object>> trackedMobs = new HashMap<Integer, List<Object>>();

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile,
            PlayerInteractionManager interactionManager) {
        super(world, profile);
        this.field_71133_b = server;
        this.field_71134_c = interactionManager;
    }

    /**
     * onUpdate: the client hears of changed health, of every inventory slot that changed, and of the mobs within
     * 64 blocks (coming into range, moving or changing health, and going).
     */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (field_71135_a == null) {
            return;
        }
        if (func_110143_aJ() != sentHealth) {
            sentHealth = func_110143_aJ();
            field_71135_a.func_147359_a(new SPacketUpdateHealth(sentHealth));
        }
        int size = field_71071_by.func_70302_i_();
        for (int i = 0; i <= size; i++) {
            ItemStack now = i < size ? field_71071_by.func_70301_a(i) : field_71071_by.func_70445_o();
            if (sentInventory.size() <= i) {
                sentInventory.add(ItemStack.field_190927_a);
            }
            if (!ItemStack.func_77989_b(now, sentInventory.get(i))) {
                sentInventory.set(i, now.func_77946_l());
                // Raw inventory indices and -1 for the pointer are sent here; the game syncs
                // through the inventory container, whose slot numbers differ (the hotbar sits at
                // 36 to 44).
                field_71135_a.func_147359_a(new SPacketSetSlot(i < size ? i : -1, now));
            }
        }
        Map<Integer, List<Object>> seen = new HashMap<Integer, List<Object>>();
        for (Entity entity : field_70170_p.field_72996_f) {
            if (entity instanceof EntityLiving && !entity.field_70128_L
                    && entity.func_70092_e(field_70165_t, field_70163_u, field_70161_v) <= 64 * 64) {
                EntityLiving mob = (EntityLiving) entity;
                List<Object> state = java.util.Arrays.<Object>asList(mob.field_70165_t, mob.field_70163_u,
                        mob.field_70161_v, mob.field_70177_z, mob.field_70125_A, mob.func_110143_aJ());
                List<Object> sent = trackedMobs.get(mob.func_145782_y());
                if (sent == null) {
                    field_71135_a.func_147359_a(new SPacketSpawnMob(mob));
                } else if (!sent.equals(state)) {
                    field_71135_a.func_147359_a(new SPacketEntityTeleport(mob));
                }
                seen.put(mob.func_145782_y(), state);
            }
        }
        for (Integer gone : trackedMobs.keySet()) {
            if (!seen.containsKey(gone)) {
                field_71135_a.func_147359_a(new SPacketDestroyEntities(gone));
            }
        }
        trackedMobs.clear();
        trackedMobs.putAll(seen);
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
        // commandName is ignored here and a non-operator passes only levels up to 0; the game
        // always allows tell, help, me and trigger, allows seed when the server is not dedicated,
        // and refuses every other command to non-operators.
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
