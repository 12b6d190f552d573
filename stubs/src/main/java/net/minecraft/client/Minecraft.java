// Stand-in for Minecraft 1.12.2's Minecraft: the client, with no window and no renderer. It keeps the open
// screen, the settings, the connection to its server and its copy of the world and player; each step of its
// loop runs the scheduled tasks, one client tick (the keyboard and mouse queues into the key bindings and the
// open screen, the screen and world ticks) and one frame (the render and overlay events, the open screen's
// drawScreen). The launcher starts and stops the integrated server for it, as the game's main would.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.gui.toasts.GuiToast;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.entity.Entity;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.client.CPacketUseEntity;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.storage.ISaveFormat;
import net.minecraft.world.storage.WorldSummary;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.handshake.NetworkDispatcher;
import net.minecraftforge.client.event.GuiOpenEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class Minecraft {
    private static Minecraft instance;

    /** player */
    public EntityPlayerSP field_71439_g;
    /** world */
    public WorldClient field_71441_e;
    /** currentScreen */
    public GuiScreen field_71462_r;
    /** gameSettings */
    public final GameSettings field_71474_y;
    /** fontRenderer */
    public final FontRenderer field_71466_p = new FontRenderer();
    /** ingameGUI */
    public final GuiIngame field_71456_v;
    /** displayWidth */
    public int field_71443_c = 854;
    /** displayHeight */
    public int field_71440_d = 480;
    /** gameDir */
    public final File field_71412_D;
    /** inGameHasFocus */
    public boolean field_71415_G;
    /** objectMouseOver: what the crosshair is on, worked out each tick and frame */
    public RayTraceResult field_71476_x;
    /** entityRenderer */
    public final EntityRenderer field_71460_t = new EntityRenderer(this);
    /** renderGlobal */
    public final RenderGlobal field_71438_f = new RenderGlobal();

    private final Consumer<String> display;
    private final java.util.function.BiConsumer<String, WorldSettings> worldOpener;
    private final Runnable serverStopper;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> scheduledTasks = new ArrayDeque<Runnable>();
    private final Tutorial tutorial = new Tutorial(this);
    private final GuiToast toastGui = new GuiToast();
    private final TextureManager textureManager = new TextureManager();
    private final Framebuffer framebuffer = new Framebuffer();
    private IntegratedServer integratedServer;
    private NetHandlerPlayClient connection;
    private ServerData currentServerData;
    private java.util.function.Predicate<ServerData> serverJoiner;
    private boolean isGamePaused;
    /** The text drawn over the game in the last frame, shown when it changes. */
    private List<String> overlayText = new ArrayList<String>();
    private boolean running = true;

    /**
     * The client of a game folder. What the player sees goes to {@code display} as lines of text (the chat, and
     * "screen: <name>" when another screen opens); opening a save asks {@code worldOpener} to start its
     * integrated server (a new one made with the settings given, if any) and then connect this client, and
     * leaving it asks {@code serverStopper} to stop that server.
     */
    public Minecraft(File gameDir, Consumer<String> display,
            java.util.function.BiConsumer<String, WorldSettings> worldOpener, Runnable serverStopper) {
        this.field_71412_D = gameDir;
        this.display = display;
        this.worldOpener = worldOpener;
        this.serverStopper = serverStopper;
        KeyBinding.clearBindings();
        this.field_71474_y = new GameSettings(gameDir);
        this.field_71456_v = new GuiIngame(display);
        instance = this;
    }

    /** getMinecraft */
    public static Minecraft func_71410_x() {
        return instance;
    }

    /** What the game does once the mods have loaded: the options are read again and the title screen shows. */
    public void startGame() {
        field_71474_y.loadOptions();
        func_147108_a(new GuiMainMenu());
    }

    /** Whether the game runs on (false once it has been shut down). */
    public boolean isRunning() {
        return running;
    }

    /** One step of the game loop: the scheduled tasks, a client tick and a frame. */
    public void runGameLoop() {
        Runnable task;
        while ((task = pollTask()) != null) {
            // A task that throws ends this loop step with its exception, whereas the game runs
            // each scheduled task inside a FutureTask that keeps the exception in the task's
            // future, so its loop goes on.
            task.run();
        }
        runTick();
        frame();
        boolean paused = func_71356_B() && field_71462_r != null && field_71462_r.func_73868_f()
                && !integratedServer.func_71344_c();
        isGamePaused = paused;
        if (integratedServer != null) {
            integratedServer.setPaused(paused);
        }
    }

    private Runnable pollTask() {
        synchronized (scheduledTasks) {
            return scheduledTasks.poll();
        }
    }

    /** One client tick. */
    private void runTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (connection != null) {
            connection.func_147298_b().func_74428_b();
        }
        if (field_71462_r != null) {
            field_71462_r.updateScreen();
        }
        if (field_71441_e != null) {
            field_71460_t.func_78473_a(1.0F);
        }
        readInput();
        if (field_71462_r == null && field_71439_g != null) {
            processKeyBinds();
            while (field_71474_y.keyBindChat.func_151468_f()) {
                func_147108_a(new GuiChat());
            }
            if (field_71462_r == null && field_71474_y.keyBindCommand.func_151468_f()) {
                func_147108_a(new GuiChat("/"));
            }
        }
        if (field_71441_e != null && !isGamePaused) {
            field_71441_e.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The mouse and keyboard events queued since the last tick go to the open screen and the key bindings. */
    private void readInput() {
        try {
            while (Mouse.next()) {
                int button = Mouse.getEventButton();
                if (field_71462_r != null) {
                    field_71462_r.handleMouseInput();
                } else if (!MinecraftForge.EVENT_BUS.post(new MouseEvent(button, Mouse.getEventButtonState()))) {
                    if (button >= 0) {
                        KeyBinding.func_74510_a(button - 100, Mouse.getEventButtonState());
                        if (Mouse.getEventButtonState()) {
                            KeyBinding.func_74507_a(button - 100);
                        }
                    } else if (Mouse.getEventDWheel() != 0 && field_71439_g != null) {
                        int turn = Mouse.getEventDWheel() > 0 ? 8 : 1;
                        field_71439_g.field_71071_by.field_70461_c = (field_71439_g.field_71071_by.field_70461_c + turn) % 9;
                    }
                    MinecraftForge.EVENT_BUS.post(new InputEvent.MouseInputEvent());
                }
            }
            while (Keyboard.next()) {
                int key = Keyboard.getEventKey();
                boolean down = Keyboard.getEventKeyState();
                KeyBinding.func_74510_a(key, down);
                if (down) {
                    KeyBinding.func_74507_a(key);
                }
                if (field_71462_r != null) {
                    field_71462_r.handleKeyboardInput();
                } else {
                    if (down && key == Keyboard.KEY_ESCAPE) {
                        func_71385_j();
                    }
                    MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Screen input failed", e);
        }
    }

    /** One frame: the render tick events around the overlay (in a world) and the open screen. */
    private void frame() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 1.0F));
        ScaledResolution resolution = new ScaledResolution(this);
        field_71466_p.takeDrawn();
        if (field_71441_e != null) {
            field_71460_t.func_78473_a(1.0F);
            // Only these two overlay events are posted, whereas Forge's in-game overlay also posts
            // a Pre event for ALL and a Pre and Post pair for each element it draws.
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Chat(resolution));
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(resolution, RenderGameOverlayEvent.ElementType.ALL));
            List<String> overlay = field_71466_p.takeDrawn();
            if (!overlay.equals(overlayText)) {
                overlayText = overlay;
                display.accept("overlay: " + (overlay.isEmpty() ? "none" : String.join(" / ", overlay)));
            }
        }
        if (field_71462_r != null) {
            int x = Mouse.getX() * resolution.func_78326_a() / field_71443_c;
            int y = resolution.func_78328_b() - Mouse.getY() * resolution.func_78328_b() / field_71440_d - 1;
            GuiScreen drawn = field_71462_r;
            drawn.func_73863_a(x, y, 1.0F);
            MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(drawn));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 1.0F));
    }

    /** displayGuiScreen: the screen opens (null closes the open one) after GuiOpenEvent, which may change it. */
    public void func_147108_a(GuiScreen screen) {
        if (screen == null && field_71441_e == null) {
            screen = new GuiMainMenu();
        } else if (screen == null && field_71439_g != null && field_71439_g.func_110143_aJ() <= 0F) {
            screen = new GuiGameOver();
        }
        GuiOpenEvent event = new GuiOpenEvent(screen);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        screen = event.getGui();
        GuiScreen old = field_71462_r;
        if (old != null && screen != old) {
            old.onGuiClosed();
        }
        field_71462_r = screen;
        if ((old == null ? null : old.getClass()) != (screen == null ? null : screen.getClass())) {
            display.accept("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        }
        // Opening a screen here neither releases the pressed key bindings nor empties the mouse
        // and keyboard queues, as the game's displayGuiScreen does, so events still queued in this
        // tick's readInput go on to the new screen.
        if (screen != null) {
            func_71364_i();
            ScaledResolution resolution = new ScaledResolution(this);
            screen.setWorldAndResolution(this, resolution.func_78326_a(), resolution.func_78328_b());
        } else {
            func_71381_h();
        }
    }

    /**
     * processKeyBinds: the presses counted on the game's bindings since the last tick, while no screen is open: a
     * hotbar key selects its slot, the inventory key opens the inventory, attack hits the entity under the
     * crosshair (the stand-in breaks no blocks), and use and pick item have nothing to act on.
     */
    private void processKeyBinds() {
        // The game's processKeyBinds also handles the drop, swap-hands, perspective, smooth-camera
        // and advancements keys, but none of those are polled here, so their presses stay counted.
        for (int i = 0; i < 9; i++) {
            while (field_71474_y.field_151456_ac[i].func_151468_f()) {
                field_71439_g.field_71071_by.field_70461_c = i;
            }
        }
        while (field_71474_y.field_151445_Q.func_151468_f()) {
            if (field_71462_r == null) {
                func_147108_a(new GuiInventory(field_71439_g));
            }
        }
        while (field_71474_y.field_74312_F.func_151468_f()) {
            if (field_71476_x != null && field_71476_x.field_72313_a == RayTraceResult.Type.ENTITY && connection != null) {
                // Only the packet goes out. The game attacks through its player controller, which
                // also hits the entity on the client and resets the attack cooldown, and it swings
                // the main hand.
                connection.func_147297_a(new CPacketUseEntity(field_71476_x.field_72308_g));
            }
        }
        while (field_71474_y.field_74313_G.func_151468_f()) {
        }
        while (field_71474_y.field_74322_I.func_151468_f()) {
        }
    }

    /** displayInGameMenu: the pause menu, when no screen is open. */
    public void func_71385_j() {
        if (field_71462_r == null) {
            func_147108_a(new GuiIngameMenu());
        }
    }

    /** setIngameFocus */
    public void func_71381_h() {
        // Only the flag is set. The game's setIngameFocus acts only while the window is active,
        // and then also grabs the mouse cursor and closes the open screen.
        field_71415_G = true;
    }

    /** setIngameNotInFocus */
    public void func_71364_i() {
        // Only the flag is cleared, whereas the game's setIngameNotInFocus also releases the mouse
        // cursor.
        field_71415_G = false;
    }

    /** addScheduledTask: runs now on the client's thread, else at the start of the next loop step. */
    public void func_152344_a(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
            return;
        }
        synchronized (scheduledTasks) {
            scheduledTasks.add(task);
        }
    }

    /** isGamePaused: a single-player game behind a screen that pauses it. */
    public boolean func_147113_T() {
        return isGamePaused;
    }

    /** getIntegratedServer */
    public IntegratedServer func_71401_C() {
        return integratedServer;
    }

    /** isIntegratedServerRunning */
    public boolean func_71387_A() {
        return integratedServer != null;
    }

    /** isSingleplayer */
    public boolean func_71356_B() {
        return integratedServer != null;
    }

    /** getConnection */
    public NetHandlerPlayClient func_147114_u() {
        return connection;
    }

    /** getCurrentServerData */
    public ServerData func_147104_D() {
        return currentServerData;
    }

    /** setServerData */
    public void func_71351_a(ServerData data) {
        currentServerData = data;
    }

    /** isConnectedToRealms: the stand-in never is. */
    public boolean func_181540_al() {
        return false;
    }

    /** isDemo: the stand-in is never the demo. */
    public boolean func_71355_q() {
        return false;
    }

    /** getRenderViewEntity: the entity the view follows, the player. */
    public Entity func_175606_aa() {
        // Always the player here, whereas the game keeps a separate render view entity that can be
        // set to another entity.
        return field_71439_g;
    }

    /** getFramebuffer */
    public Framebuffer func_147110_a() {
        return framebuffer;
    }

    /** getTextureManager */
    public TextureManager func_110434_K() {
        return textureManager;
    }

    /** getTutorial */
    public Tutorial func_193032_ao() {
        return tutorial;
    }

    /** getToastGui */
    public GuiToast func_193033_an() {
        return toastGui;
    }

    /** shutdown: the game loop ends. */
    public void func_71400_g() {
        running = false;
    }

    /** getSaveLoader: the saves folder, where a save is a folder with a level.dat. */
    public ISaveFormat func_71359_d() {
        final File saves = new File(field_71412_D, "saves");
        return new ISaveFormat() {
            @Override
            public boolean func_90033_f(String folder) {
                return new File(new File(saves, folder), "level.dat").isFile();
            }

            @Override
            public List<WorldSummary> func_75799_b() {
                List<WorldSummary> list = new ArrayList<WorldSummary>();
                File[] folders = saves.listFiles();
                for (File folder : folders == null ? new File[0] : folders) {
                    if (func_90033_f(folder.getName())) {
                        java.util.Properties level = new java.util.Properties();
                        // level.dat is read as a text properties file, whereas the game's saves
                        // keep it as compressed NBT, which this reader does not parse.
                        try (java.io.Reader in = new java.io.FileReader(new File(folder, "level.dat"))) {
                            level.load(in);
                        } catch (IOException unreadable) {
                            continue;
                        }
                        list.add(new WorldSummary(folder.getName(), level));
                    }
                }
                return list;
            }
        };
    }

    /** launchIntegratedServer: leaves any world, then the save's server starts and this client joins it. */
    public void func_71371_a(String folder, String worldName, WorldSettings settings) {
        func_71403_a(null);
        worldOpener.accept(folder, settings);
    }

    /**
     * The client's end of a local channel to the integrated server that has just started, announcing the loaded
     * mods (id and version) to the server's end, which is returned for the login.
     */
    public NetworkManager connectToIntegratedServer(IntegratedServer server) {
        integratedServer = server;
        return connect(NetworkManager.localPair());
    }

    /** Lets the launcher join this client to a server of its process: true when one answers at the address. */
    public void setServerJoiner(java.util.function.Predicate<ServerData> joiner) {
        serverJoiner = joiner;
    }

    /** Joins the server at the entry's address (what GuiConnecting does); false when no server answers there. */
    public boolean joinServer(ServerData data) {
        return serverJoiner != null && serverJoiner.test(data);
    }

    /**
     * The client's end of a loopback connection to a dedicated server, as connectToIntegratedServer does (the
     * client's server entry is what the GuiConnecting that connects set: an address typed in sets none).
     */
    public NetworkManager connectToServer(ServerData data) {
        return connect(NetworkManager.loopbackPair());
    }

    private NetworkManager connect(NetworkManager[] ends) {
        connection = new NetHandlerPlayClient(this, ends[0]);
        Map<String, String> mods = new LinkedHashMap<String, String>();
        for (ModContainer mod : Loader.instance().getModList()) {
            mods.put(mod.getModId(), mod.getVersion());
        }
        new NetworkDispatcher(ends[1], mods);
        MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientConnectedToServerEvent(ends[0]));
        return ends[1];
    }

    /** The server has logged the player in: the client's world and player are made, the player joins it. */
    public void joinWorld(GameProfile profile, int dimension, long time, double x, double y, double z) {
        func_71403_a(new WorldClient(connection, dimension, time));
        field_71439_g = new EntityPlayerSP(this, field_71441_e, profile);
        field_71439_g.func_70012_b(x, y, z, 0F, 0F);
        field_71441_e.func_72838_d(field_71439_g);
        func_147108_a(null);
    }

    /**
     * loadWorld: the client's world becomes the given one; null leaves the world, closing the connection and
     * stopping the integrated server.
     */
    public void func_71403_a(WorldClient world) {
        if (world == null) {
            NetHandlerPlayClient closing = connection;
            connection = null;
            if (closing != null) {
                closing.func_147298_b().func_150718_a(new TextComponentString("Quitting"));
                MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(closing.func_147298_b()));
            }
            if (integratedServer != null) {
                integratedServer = null;
                serverStopper.run();
            }
            field_71439_g = null;
        }
        field_71441_e = world;
    }

    /** The server closed the connection: the client leaves the world and says why. */
    public void disconnected(NetHandlerPlayClient closed, ITextComponent reason) {
        if (connection != closed) {
            return;
        }
        connection = null;
        MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(closed.func_147298_b()));
        func_71403_a(null);
        func_147108_a(new GuiDisconnected(new GuiMainMenu(), "disconnect.lost", reason));
    }
}
