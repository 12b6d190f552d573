// Stand-in for Minecraft 1.12.2's MinecraftServer: the overworld, nether and end of one save, the
// player list, the command manager and the tick loop's server part, with only the members this mod
// calls. The launcher (standin.Host) drives it.
package net.minecraft.server;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.command.ICommandManager;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.Entity;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.MapStorage;
import net.minecraft.world.storage.SaveHandler;
import net.minecraft.world.storage.WorldSummary;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class MinecraftServer implements ICommandSender {
    /** worlds: the overworld (0), the nether (-1) and the end (1). */
    public WorldServer[] field_71305_c;

    private final String folderName;
    private final boolean dedicated;
    private final String serverOwner;
    private final PlayerList playerList;
    private final ServerCommandManager commandManager;
    private final Queue<Runnable> scheduledTasks = new ArrayDeque<Runnable>();
    private final SaveHandler saveHandler;
    private Thread serverThread = Thread.currentThread();
    private boolean onlineMode;
    private int tickCounter;
    private volatile boolean serverStopped;
    private java.util.function.Consumer<String> console = System.out::println;

    public MinecraftServer(File savesFolder, String folderName, boolean dedicated, String serverOwner) {
        this(savesFolder, folderName, dedicated, serverOwner, null);
    }

    /** A server of a save; a new save is made with the given seed (null: a random one). */
    public MinecraftServer(File savesFolder, String folderName, boolean dedicated, String serverOwner, Long newSeed) {
        this.folderName = folderName;
        this.dedicated = dedicated;
        this.serverOwner = serverOwner;
        this.saveHandler = new SaveHandler(new File(savesFolder, folderName));
        this.playerList = new PlayerList(this);
        long seed = readOrCreateSeed(new File(saveHandler.func_75765_b(), "level.dat"), newSeed);
        GameRules rules = new GameRules();
        MapStorage storage = new MapStorage(new File(saveHandler.func_75765_b(), "data"));
        int[] dimensions = {0, -1, 1};
        field_71305_c = new WorldServer[dimensions.length];
        for (int i = 0; i < dimensions.length; i++) {
            field_71305_c[i] = new WorldServer(this, dimensions[i], seed, saveHandler, storage, rules);
        }
        this.commandManager = new ServerCommandManager(this);
    }

    /**
     * A new save gets its seed (random unless given), kept in its level.dat (lines name=value) with the game
     * version and the mod loader's data (FML: the loaded mods' ids).
     */
    private static long readOrCreateSeed(File levelDat, Long newSeed) {
        // This level.dat is plain name=value text read with Properties, where the game keeps it as
        // gzipped NBT; a missing or unparsable seed ends in IllegalStateException.
        try {
            if (levelDat.isFile()) {
                java.util.Properties level = new java.util.Properties();
                try (java.io.Reader in = new java.io.FileReader(levelDat)) {
                    level.load(in);
                }
                return Long.parseLong(level.getProperty("seed").trim());
            }
            long seed = newSeed != null ? newSeed.longValue() : new java.util.Random().nextLong();
            StringBuilder mods = new StringBuilder();
            for (ModContainer mod : Loader.instance().getModList()) {
                mods.append(mods.length() == 0 ? "" : ",").append(mod.getModId());
            }
            java.nio.file.Files.write(levelDat.toPath(), ("seed=" + seed + "\nversion=" + WorldSummary.GAME_VERSION
                    + "\nFML=" + mods + "\n").getBytes("UTF-8"));
            return seed;
        } catch (java.io.IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read " + levelDat, e);
        }
    }

    /** The thread that runs the server's ticks. */
    public void setServerThread(Thread thread) {
        serverThread = thread;
    }

    /** Where the console's output goes. */
    public void setConsole(java.util.function.Consumer<String> console) {
        this.console = console;
    }

    public void setOnlineMode(boolean online) {
        onlineMode = online;
    }

    /** One server tick: scheduled tasks, the tick events and the worlds. */
    public void tick() {
        // Tasks run here before the START tick event, where the game posts START first; a task's
        // exception also leaves tick() at once, where the game logs it and goes on.
        Runnable task;
        while ((task = pollTask()) != null) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (WorldServer world : field_71305_c) {
            world.tick();
        }
        // The counter rises after the worlds tick, so during a world tick it is one lower than the
        // game's, which increments it at the start of the tick.
        tickCounter++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    private Runnable pollTask() {
        synchronized (scheduledTasks) {
            return scheduledTasks.poll();
        }
    }

    /** getPlayerList */
    public PlayerList func_184103_al() {
        return playerList;
    }

    /** getCommandManager */
    public ICommandManager func_71187_D() {
        return commandManager;
    }

    /** getWorld: the world of a dimension; an unknown dimension gives the overworld. */
    public WorldServer func_71218_a(int dimension) {
        for (WorldServer world : field_71305_c) {
            if (world.field_73011_w.getDimension() == dimension) {
                return world;
            }
        }
        return field_71305_c[0];
    }

    /** getFolderName */
    public String func_71270_I() {
        return folderName;
    }

    /** getServerOwner: the single-player host's name; null on a dedicated server. */
    public String func_71214_G() {
        return serverOwner;
    }

    /** isDedicatedServer */
    public boolean func_71262_S() {
        return dedicated;
    }

    /** isSinglePlayer */
    public boolean func_71264_H() {
        return serverOwner != null;
    }

    /** isServerInOnlineMode */
    public boolean func_71266_T() {
        return onlineMode;
    }

    /** getOpPermissionLevel */
    public int func_110455_j() {
        // Fixed at 4; the game's dedicated server reads it from its op-permission-level property.
        return 4;
    }

    /** shouldBroadcastConsoleToOps */
    public boolean func_183002_r() {
        return true;
    }

    /** shouldBroadcastRconToOps */
    public boolean func_181034_q() {
        return true;
    }

    /** getEntityFromUuid */
    public Entity func_175576_a(UUID uuid) {
        for (WorldServer world : field_71305_c) {
            for (Entity entity : world.field_72996_f) {
                if (entity.func_110124_au().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** isServerStopped */
    public boolean func_71241_aa() {
        return serverStopped;
    }

    /** The launcher marks the server stopped once the stop events have run and the worlds are saved. */
    public void setServerStopped() {
        serverStopped = true;
    }

    /** getTickCounter */
    public int func_71259_af() {
        return tickCounter;
    }

    /** getOnlinePlayerNames */
    public String[] func_71213_z() {
        return playerList.func_72369_d();
    }

    /** isCallingFromMinecraftThread */
    public boolean func_152345_ab() {
        return Thread.currentThread() == serverThread;
    }

    /** addScheduledTask: runs now on the server thread, else at the start of the next tick. */
    public void func_152344_a(Runnable task) {
        // Returns nothing, where the game's returns a future of the task.
        if (func_152345_ab()) {
            task.run();
            return;
        }
        synchronized (scheduledTasks) {
            scheduledTasks.add(task);
        }
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    /** sendMessage: the console prints it. */
    @Override
    public void func_145747_a(ITextComponent component) {
        console.accept(component.func_150260_c());
    }

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return true;
    }

    @Override
    public World func_130014_f_() {
        return field_71305_c[0];
    }

    @Override
    public boolean func_174792_t_() {
        return true;
    }

    @Override
    public MinecraftServer func_184102_h() {
        return this;
    }
}
