// The launcher of the stand-in game: it does what Forge's loader and the game's main loop do for this
// mod, and no more. Options: --dedicated (a dedicated server, no client; with --join a client in the same
// process joins it from loopback as the remote player Dev), --menu (the client stays at the main menu;
// with --dedicated --join it can connect to 127.0.0.1), --dir <folder> (the game folder, default run),
// --no-baubles (the stand-in Baubles mod is not loaded). Input lines: "/..." is the local player's chat,
// "key <NAME>" a key pressed at the client (LWJGL names: T, ESCAPE, H, ...), anything else a console
// command; "stop" or the end stops.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import baubles.common.Baubles;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.StartupQuery;
import net.minecraftforge.fml.client.GuiConfirmation;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.input.Keyboard;

public final class Host {
    public static final String MOD_CLASS = "com.veldemex.agenttesttoolkit.AgentTestToolkit";
    public static final String PLAYER = "Dev";

    public final File gameDir;
    public final boolean dedicated;
    public final Object mod;
    /** Every line the game printed: console output and the chat each player received. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    public MinecraftServer server;
    /** The client (null on a dedicated server unless it joins one). */
    public Minecraft client;

    private Host(File gameDir, boolean dedicated, boolean baubles, boolean join) throws ReflectiveOperationException {
        this.gameDir = gameDir;
        this.dedicated = dedicated;
        for (String folder : new String[] {"config", "saves", "screenshots", "logs"}) {
            new File(gameDir, folder).mkdirs();
        }
        MinecraftForge.EVENT_BUS.unregisterAll();
        // The game's bootstrap: the block registry is filled before the mods load.
        Class.forName("net.minecraft.init.Blocks");
        Side side = dedicated ? Side.SERVER : Side.CLIENT;
        FMLCommonHandler.instance().setSide(side);
        if (!dedicated || join) {
            client = new Minecraft(gameDir, line -> print("[" + PLAYER + "] " + line), this::openWorld, this::stop);
            client.setServerJoiner(this::joinLoopback);
        }
        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod info = modClass.getAnnotation(Mod.class);
        mod = modClass.getDeclaredConstructor().newInstance();
        // Only the mod class's own fields get @SidedProxy and @Mod.Instance values here, where
        // Forge fills them across the mod's classes; the proxy follows whether a client exists, so
        // --dedicated --join gets the client proxy, while Forge's dedicated server always gets the
        // server one.
        for (Field field : modClass.getDeclaredFields()) {
            field.setAccessible(true);
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy != null) {
                field.set(null, Class.forName(client == null ? proxy.serverSide() : proxy.clientSide()).getDeclaredConstructor().newInstance());
            }
            if (field.isAnnotationPresent(Mod.Instance.class)) {
                field.set(null, mod);
            }
        }
        Loader.instance().getModList().clear();
        Loader.instance().addMod(new ModContainer(info.modid(), info.name(), info.version(), mod));
        if (baubles) {
            Loader.instance().addMod(new ModContainer(Baubles.MODID, "Baubles", "stand-in", new Baubles()));
        }
        // Only these three loading events reach the mod, and only its own handlers, not Baubles';
        // Forge also sends construction, inter-mod-comms and load-complete events.
        fire(new FMLPreInitializationEvent(new File(gameDir, "config"), info.modid(), side));
        fire(new FMLInitializationEvent());
        fire(new FMLPostInitializationEvent());
        if (client != null) {
            client.startGame();
        }
    }

    /** Loads the mod and starts the game: a dedicated server, or the client with the world "world" open. */
    public static Host start(File gameDir, boolean dedicated, boolean menu) throws ReflectiveOperationException {
        return start(gameDir, dedicated, menu, true);
    }

    /** As {@link #start(File, boolean, boolean)}, with or without the stand-in Baubles mod. */
    public static Host start(File gameDir, boolean dedicated, boolean menu, boolean baubles)
            throws ReflectiveOperationException {
        return start(gameDir, dedicated, menu, baubles, false);
    }

    /** As {@link #start(File, boolean, boolean, boolean)}; {@code join}: the client joins the dedicated server. */
    public static Host start(File gameDir, boolean dedicated, boolean menu, boolean baubles, boolean join)
            throws ReflectiveOperationException {
        Host host = new Host(gameDir, dedicated, baubles, join);
        if (dedicated) {
            host.startServer(new MinecraftServer(gameDir, "world", true, null));
            if (join && !menu) {
                host.tick();
                host.client.func_147108_a(new GuiConnecting(new GuiMultiplayer(new GuiMainMenu()), host.client,
                        new ServerData("Local server", "127.0.0.1", false)));
                host.tick();
            }
        } else if (!menu) {
            host.tick();
            host.client.func_71371_a("world", "world", null);
        }
        return host;
    }

    /**
     * What Minecraft.launchIntegratedServer does: the save's server loads it (a new save is made with the settings);
     * blocks the save names that no longer exist are left out only if the player says yes to the loader's
     * question; then the server starts and the client joins it as Dev, in the settings' game mode.
     */
    public void openWorld(String folder, WorldSettings settings) {
        IntegratedServer integrated = new IntegratedServer(new File(gameDir, "saves"), folder, PLAYER, settings);
        List<String> missing = new ArrayList<String>();
        for (WorldServer world : integrated.field_71305_c) {
            missing.addAll(world.missingEntries());
        }
        if (missing.isEmpty()) {
            startWorld(integrated, settings);
        } else {
            client.func_147108_a(new GuiConfirmation(new StartupQuery("The world " + folder
                    + " has missing registry entries: " + String.join(", ", missing) + ". Load it without them?", yes -> {
                        if (yes) {
                            startWorld(integrated, settings);
                        }
                    })));
        }
    }

    private void startWorld(IntegratedServer integrated, WorldSettings settings) {
        integrated.func_184103_al().func_72387_b(settings == null || settings.commandsAllowed());
        startServer(integrated);
        EntityPlayerMP player = join(PLAYER, client.connectToIntegratedServer(integrated));
        if (settings != null) {
            player.field_71134_c.func_73076_a(settings.gameType());
        }
        client.joinWorld(player.func_146103_bH(), player.field_71093_bK, player.field_70170_p.func_82737_E(),
                player.field_70165_t, player.field_70163_u, player.field_70161_v);
    }

    private void startServer(MinecraftServer started) {
        server = started;
        server.setConsole(this::print);
        FMLCommonHandler.instance().setMinecraftServerInstance(server);
        // Server-starting reaches the mod here before the worlds' WorldEvent.Load, and no
        // about-to-start event is sent; Forge loads the worlds, posting WorldEvent.Load, before
        // server-starting.
        fire(new FMLServerStartingEvent(server));
        for (WorldServer world : server.field_71305_c) {
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        }
        fire(new FMLServerStartedEvent());
    }

    /** Logs a player in over the given connection. */
    public EntityPlayerMP join(String name, NetworkManager connection) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        EntityPlayerMP player = new EntityPlayerMP(server, server.func_71218_a(0), new GameProfile(uuid, name),
                new PlayerInteractionManager());
        player.func_70012_b(0.5, 4.0, 0.5, 0F, 0F);
        server.func_184103_al().func_72355_a(connection, player);
        return player;
    }

    /** What connecting to a server does here: Dev joins this process's dedicated server from loopback. */
    private boolean joinLoopback(ServerData data) {
        if (server == null || !server.func_71262_S() || !data.address().matches("(127\\.0\\.0\\.1|localhost)(:25565)?")) {
            return false;
        }
        EntityPlayerMP player = join(PLAYER, client.connectToServer(data));
        client.joinWorld(player.func_146103_bH(), player.field_71093_bK, player.field_70170_p.func_82737_E(),
                player.field_70165_t, player.field_70163_u, player.field_70161_v);
        return true;
    }

    /** A connection to a client at a loopback address (not a local channel). */
    public NetworkManager loopbackConnection(String name) {
        return new NetworkManager(false, new InetSocketAddress("127.0.0.1", 25565), packetPrinter(name));
    }

    private java.util.function.Consumer<Packet<?>> packetPrinter(final String name) {
        return packet -> {
            if (packet instanceof SPacketChat) {
                print("[" + name + "] " + ((SPacketChat) packet).func_148915_c().func_150260_c());
            }
        };
    }

    public EntityPlayerMP player(String name) {
        return server == null ? null : server.func_184103_al().func_152612_a(name);
    }

    /** A line typed in the local player's chat: a command when it begins with a slash. */
    public void chat(String line) {
        EntityPlayerMP player = player(PLAYER);
        if (player == null) {
            print("No player " + PLAYER + " in a world.");
        } else if (line.startsWith("/")) {
            server.func_71187_D().func_71556_a(player, line);
        } else {
            server.func_184103_al().func_148539_a(new net.minecraft.util.text.TextComponentTranslation("chat.type.text", PLAYER, line));
        }
    }

    /** A key pressed and let go at the client, by its LWJGL name. */
    public void key(String name) {
        int code = Keyboard.getKeyIndex(name.toUpperCase(java.util.Locale.ROOT));
        if (client == null || code == 0) {
            print(client == null ? "No client." : "Unknown key " + name + ".");
            return;
        }
        Keyboard.enqueue(code, true);
        Keyboard.enqueue(code, false);
    }

    /** A line typed at the server console. */
    public void console(String line) {
        if (server != null) {
            server.func_71187_D().func_71556_a(server, line);
        }
    }

    /** One tick of the game: the server's, then the client's loop step (a tick and a frame). */
    public void tick() {
        // Server and client step in turn on this one thread; in the game the integrated or
        // dedicated server runs on its own thread.
        if (server != null) {
            server.tick();
        }
        if (client != null) {
            client.runGameLoop();
        }
    }

    /** Stops the server: the stop events, then a save. */
    public void stop() {
        if (server == null) {
            return;
        }
        fire(new FMLServerStoppingEvent());
        for (EntityPlayerMP player : new ArrayList<EntityPlayerMP>(server.func_184103_al().func_181057_v())) {
            server.func_184103_al().func_72367_e(player);
        }
        try {
            // Worlds are saved but no WorldEvent.Unload is posted; Forge's server posts one for
            // each world it unloads when stopping.
            for (WorldServer world : server.field_71305_c) {
                world.func_73044_a(true, null);
            }
        } catch (net.minecraft.world.MinecraftException e) {
            print("Save failed: " + e.getMessage());
        }
        fire(new FMLServerStoppedEvent());
        server.setServerStopped();
        FMLCommonHandler.instance().setMinecraftServerInstance(null);
        server = null;
    }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    private void fire(Object event) {
        for (Method method : mod.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0] == event.getClass()) {
                try {
                    method.setAccessible(true);
                    method.invoke(mod, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Mod event handler failed: " + method, e.getCause() != null ? e.getCause() : e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        boolean dedicated = false;
        boolean menu = false;
        boolean baubles = true;
        boolean join = false;
        File dir = new File("run");
        for (int i = 0; i < args.length; i++) {
            if ("--dedicated".equals(args[i])) {
                dedicated = true;
            } else if ("--menu".equals(args[i])) {
                menu = true;
            } else if ("--join".equals(args[i])) {
                join = true;
            } else if ("--no-baubles".equals(args[i])) {
                baubles = false;
            } else if ("--dir".equals(args[i]) && i + 1 < args.length) {
                dir = new File(args[++i]);
            } else {
                System.err.println("Usage: Host [--dedicated [--join]] [--menu] [--no-baubles] [--dir <game folder>]");
                System.exit(2);
            }
        }
        System.setProperty("standin.gameDir", dir.getPath());
        final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (java.io.IOException e) {
                // end of input
            }
            input.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        Host host = start(dir, dedicated, menu, baubles, join);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String line;
            boolean stop = false;
            while ((line = input.poll()) != null) {
                if ("stop".equals(line.trim())) {
                    stop = true;
                    break;
                }
                if (line.startsWith("/")) {
                    host.chat(line);
                } else if (line.startsWith("key ")) {
                    host.key(line.substring(4).trim());
                    break;
                } else if (!line.trim().isEmpty()) {
                    host.console(line.trim());
                }
            }
            if (dedicated && host.client != null && !host.client.isRunning()) {
                host.client = null; // a client that quit leaves the dedicated server running
            }
            if (stop || host.client != null && !host.client.isRunning()) {
                break;
            }
            host.tick();
            // Each loop is 50 ms, 20 a second, and the client draws one frame per tick; the game's
            // client draws frames apart from its 20 ticks a second.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        host.stop();
        System.exit(0);
    }
}
