// Stand-in for Minecraft 1.12.2's PlayerList: the players online, the operators, logins and logouts.
package net.minecraft.server.management;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketRespawn;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<EntityPlayerMP> players = new ArrayList<EntityPlayerMP>();
    private final UserListOps ops = new UserListOps();
    private boolean commandsAllowedForAll;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** initializeConnectionToPlayer: the player joins the world and the login event fires. */
    public void func_72355_a(NetworkManager netManager, EntityPlayerMP player) {
        new NetHandlerPlayServer(server, netManager, player);
        readPlayerData(player);
        WorldServer world = server.func_71218_a(player.field_71093_bK);
        world.func_72838_d(player);
        players.add(player);
        TextComponentTranslation joined = new TextComponentTranslation("multiplayer.player.joined", player.func_70005_c_());
        joined.func_150256_b().func_150238_a(TextFormatting.YELLOW);
        func_148539_a(joined);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** playerLoggedOut: the logout event fires, then the player leaves the world. */
    public void func_72367_e(EntityPlayerMP player) {
        if (!players.contains(player)) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        writePlayerData(player);
        player.field_70170_p.func_72900_e(player);
        players.remove(player);
        TextComponentTranslation left = new TextComponentTranslation("multiplayer.player.left", player.func_70005_c_());
        left.func_150256_b().func_150238_a(TextFormatting.YELLOW);
        func_148539_a(left);
    }

    /**
     * recreatePlayerEntity: a dead player comes back to life at the spawn (on top of the flat ground at 0, 0),
     * and its client hears of it.
     */
    public EntityPlayerMP func_72368_a(EntityPlayerMP player, int dimension, boolean conqueredEnd) {
        player.field_70128_L = false;
        player.func_70606_j(player.func_110138_aP());
        player.func_70012_b(0.5, 4.0, 0.5, 0F, 0F);
        if (player.field_71135_a != null) {
            player.field_71135_a.func_147359_a(new SPacketRespawn(player.func_110143_aJ(), player.field_70165_t,
                    player.field_70163_u, player.field_70161_v));
        }
        // The same entity comes back, where the game's builds a new EntityPlayerMP and returns
        // that.
        return player;
    }

    /** getPlayers */
    public List<EntityPlayerMP> func_181057_v() {
        return players;
    }

    /** getPlayerByUUID */
    public EntityPlayerMP func_177451_a(UUID uuid) {
        for (EntityPlayerMP player : players) {
            if (player.func_110124_au().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerByUsername (ignoring case, as the game does) */
    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP player : players) {
            if (player.func_70005_c_().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** getOnlinePlayerNames */
    public String[] func_72369_d() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).func_70005_c_();
        }
        return names;
    }

    /** getOppedPlayers */
    public UserListOps func_152603_m() {
        return ops;
    }

    /** addOp: at the server's op permission level. */
    public void func_152605_a(GameProfile profile) {
        ops.func_152687_a(new UserListOpsEntry(profile, server.func_110455_j()));
    }

    /** removeOp */
    public void func_152610_b(GameProfile profile) {
        ops.func_152684_c(profile);
    }

    /** canSendCommands: an operator, or the single-player owner when cheats are on. */
    public boolean func_152596_g(GameProfile profile) {
        // The owner's name matches case-sensitively here, and commandsAllowedForAll counts only
        // for the owner, where the game compares ignoring case and lets that flag admit every
        // player.
        return ops.func_152683_b(profile) != null || (server.func_71264_H() && commandsAllowedForAll
                && profile.getName().equals(server.func_71214_G()));
    }

    /** setCommandsAllowedForAll: cheats on in a single-player world. */
    public void func_72387_b(boolean allowed) {
        commandsAllowedForAll = allowed;
    }

    /** getViewDistance */
    public int func_72395_o() {
        // Fixed at 10, where the game's follows the server's view-distance setting.
        return 10;
    }

    /** sendMessage: to every player, the console and the server's log. */
    public void func_148539_a(ITextComponent component) {
        server.func_145747_a(component);
        org.apache.logging.log4j.LogManager.getLogger("Minecraft").info(component.func_150260_c());
        for (EntityPlayerMP player : players) {
            player.func_145747_a(component);
        }
    }

    /** saveAllPlayerData */
    public void func_72389_g() {
        for (EntityPlayerMP player : players) {
            writePlayerData(player);
        }
    }

    /** Writes playerdata/<uuid>.dat in the save: the player's dimension and position. */
    private File playerFile(EntityPlayerMP player) {
        return new File(new File(server.func_71218_a(0).func_72860_G().func_75765_b(), "playerdata"),
                player.func_110124_au() + ".dat");
    }

    /** A player who played this save before comes back where, and as healthy as, they left. */
    private void readPlayerData(EntityPlayerMP player) {
        File file = playerFile(player);
        if (!file.isFile()) {
            return;
        }
        try {
            NBTTagCompound data = JsonToNBT.func_180713_a(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            NBTTagList pos = data.func_150295_c("Pos", 6);
            player.field_71093_bK = data.func_74762_e("Dimension");
            player.func_70107_b(((NBTPrimitive) pos.func_179238_g(0)).func_150286_g(),
                    ((NBTPrimitive) pos.func_179238_g(1)).func_150286_g(), ((NBTPrimitive) pos.func_179238_g(2)).func_150286_g());
            player.func_70606_j(((NBTPrimitive) data.func_74781_a("Health")).func_150288_h());
        } catch (IOException | NBTException | RuntimeException e) {
            server.func_145747_a(new TextComponentString("Cannot read player data of " + player.func_70005_c_() + ": " + e));
        }
    }

    private void writePlayerData(EntityPlayerMP player) {
        File folder = playerFile(player).getParentFile();
        folder.mkdirs();
        // The file holds SNBT text with only Dimension, Pos and Health, where the game writes the
        // whole player as gzipped NBT.
        String data = "{Dimension:" + player.field_71093_bK + ",Pos:[" + player.field_70165_t + "d," + player.field_70163_u
                + "d," + player.field_70161_v + "d],Health:" + player.func_110143_aJ() + "f}";
        try {
            Files.write(playerFile(player).toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write throws here, where the game logs a warning and goes on.
            throw new IllegalStateException("Cannot save player data of " + player.func_70005_c_(), e);
        }
    }
}
