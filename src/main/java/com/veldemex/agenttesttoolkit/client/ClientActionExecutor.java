package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientActionReport;
import com.veldemex.agenttesttoolkit.net.ClientActionRequest;
import com.veldemex.agenttesttoolkit.net.ClientHello;
import com.veldemex.agenttesttoolkit.net.LocalJoinProof;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiDownloadTerrain;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiScreenWorking;
import net.minecraft.client.gui.GuiSleepMP;
import net.minecraft.client.gui.GuiWinGame;
import net.minecraft.client.gui.GuiWorldSelection;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.world.storage.WorldSummary;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.client.GuiOldSaveLoadConfirm;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/**
 * Requests are only queued by receive and acted on during the client tick. Close and respawn each
 * guard only their own slot, so they may run together, while quit, reconnect and the channel leave
 * need every slot free.
 */
public final class ClientActionExecutor implements ToolkitChannel.ActionReceiver {

    /** Ticks the death screen must stay up before respawning. */
    static final int DEATH_SCREEN_READY_TICKS = 20;

    /** Ticks to keep waiting for a respawn to become possible - about 5 seconds. */
    static final int RESPAWN_WAIT_TICKS = 100;

    /** Ticks the menu must have been reached before rejoining. */
    static final int REJOIN_SETTLE_TICKS = 20;

    /**
     * Beyond the intended away time, give up and say why rather than wait for the game
     * to decide to.
     */
    static final long REJOIN_DEADLINE_MS = 60_000L;

    /** Extra time allowed on top of the deadline while a singleplayer world is loading. */
    static final long WORLD_LOAD_EXTRA_MS = 240_000L;

    /**
     * Ticks a save rejoin may sit on a menu with no load in progress before it is given
     * up as aborted.
     */
    static final int LOAD_ABORT_TICKS = 40;

    private volatile boolean serverHello;
    private final ConcurrentLinkedQueue<ClientActionRequest> incoming = new ConcurrentLinkedQueue<>();

    private ClientActionRequest afterClose;

    private String closedScreen;
    private ClientActionRequest respawn;
    private int respawnWaited;

    /** Consecutive ticks the same death screen has been showing. */
    private int deathScreenTicks;
    private GuiScreen countedScreen;

    private Reconnect reconnect;

    /** The client request channel's own leave-the-world, tracked apart from a reconnect. */
    private ChannelQuit channelQuit;

    /** The version the server announced in its handshake. */
    private volatile String serverVersion;

    /** The version the server on the current connection announced; cleared on disconnect. */
    private volatile String connectedServerVersion;

    static final String LEAVE_PAUSED = "paused";
    static final String LEAVE_NOT_PAUSED = "notPaused";

    /**
     * This pairs one leave sequence with the Left it reports to.
     */
    private static final class ChannelQuit {
        final WorldLeave leave;
        final WorldLeave.Left left;

        ChannelQuit(WorldLeave leave, WorldLeave.Left left) {
            this.leave = leave;
            this.left = left;
        }
    }

    @Override
    public void receive(ClientActionRequest request) {
        incoming.add(request);
    }

    /**
     * Sends the locally stored join proof to a loopback server that is not this client's
     * integrated server and is new enough to accept it.
     */
    private void sendLocalJoinProof(Minecraft mc) {
        // The volatile field is read once so that the check and the use see the same value.
        String version = serverVersion;
        // The proof goes only when there is no integrated server, the announced version is at
        // least 1.5.0 and the remote address is loopback.
        if (mc.func_71401_C() != null || version == null
                || !ToolkitChannel.atLeast(version, ToolkitChannel.VERSION_1_5_0)
                || !isLoopback(mc.func_147114_u() == null ? null
                    : mc.func_147114_u().func_147298_b().func_74430_c())) {
            return;
        }
        File config = ToolkitConfigLoader.getConfigDirectory();
        File file = config == null ? null : new File(config, "local-join.secret");
        // A missing file, a non-regular file or a file over 64 bytes is skipped without a word.
        if (file == null || !file.isFile() || file.length() > 64L) {
            return;
        }
        try {
            // The content is trimmed, so a trailing newline is not part of the proof.
            String proof = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            ToolkitChannel.sendToServer(new LocalJoinProof(proof));
        } catch (IOException | RuntimeException expected) {
            // Never break a connection over the credential file.
        }
    }

    /**
     * A null address, any other SocketAddress type, or an unresolved address with no InetAddress
     * gives false.
     */
    static boolean isLoopback(SocketAddress address) {
        return address instanceof InetSocketAddress
            && ((InetSocketAddress) address).getAddress() != null
            && ((InetSocketAddress) address).getAddress().isLoopbackAddress();
    }

    /** Whether a reconnect or the client request channel's leave is in progress. */
    public boolean isOnReconnect() {
        return reconnect != null || channelQuit != null;
    }

    /**
     * Starts the client request channel's leave-the-world, refusing (returning false)
     * when another of this component's sequences is in progress or there is no world to
     * leave.
     */
    public boolean startChannelLeave(Minecraft mc, WorldLeave.Left left) {
        // Every pending sequence blocks this, including a close or respawn awaiting its result, as
        // does having no world.
        if (reconnect != null || channelQuit != null || afterClose != null || respawn != null
                || mc.field_71441_e == null) {
            return false;
        }
        channelQuit = new ChannelQuit(new WorldLeave(liveLeave(mc)), left);
        return true;
    }

    /** Abandons the client request channel's leave, if one is in progress. */
    public void cancelChannelLeave() {
        if (channelQuit != null) {
            ChannelQuit q = channelQuit;
            channelQuit = null;
            q.leave.cancel();
        }
    }

    /** Drives the client request channel's quit one client tick at a time. */
    private void advanceChannelQuit(Minecraft mc) {
        // channelTick returns true once the leave has ended. The identity check keeps a leave that
        // was cancelled or replaced during that call from being cleared by this one.
        final ChannelQuit q = channelQuit;
        if (!WorldLeave.channelTick(q.leave, q.left, new WorldLeave.Unload() {
            public WorldLeave.Unloaded unload() {
                return unloadForChannel(mc);
            }

            public void showMenu() {
                showMenuAfterUnload(mc, new GuiMainMenu());
            }

            public void menuFailed(Throwable failure) {
                ToolkitLog.error("The menu after the client request channel's quit could not"
                    + " be shown", failure.toString());
            }
        })) {
            return;
        }
        if (channelQuit == q) {
            channelQuit = null;
        }
    }

    /**
     * Unloads whatever world the client holds: singleplayer through its integrated
     * server, multiplayer by sending the quit and dropping the world.
     */
    private static WorldLeave.Unloaded unloadForChannel(Minecraft mc) {
        // In multiplayer the world call comes before the world is set to null. The first field of
        // the result is whether the world is now gone.
        IntegratedServer server = mc.func_71401_C();
        try {
            if (server == null) {
                mc.field_71441_e.func_72882_A();
                mc.func_71403_a(null);
                return new WorldLeave.Unloaded(mc.field_71441_e == null, "notApplicable", null);
            }
            mc.func_71403_a(null);
            return new WorldLeave.Unloaded(mc.field_71441_e == null,
                String.valueOf(server.func_71241_aa()), null);
        } catch (RuntimeException failure) {
            ToolkitLog.error("Leaving the world for the client request channel's quit failed",
                failure.toString());
            // On failure a save reports "false" in place of the server value, and the exception's
            // simple name is kept.
            return new WorldLeave.Unloaded(mc.field_71441_e == null,
                server == null ? "notApplicable" : "false", failure.getClass().getSimpleName());
        }
    }

    /**
     * Shows the menu that follows an unload and brings the dropped connection down, even
     * when showing the menu throws.
     */
    private static void showMenuAfterUnload(Minecraft mc, GuiScreen menu) {
        // The finally makes func_71364_i run even if showing the menu throws. The exception still
        // propagates.
        try {
            mc.func_147108_a(menu);
        } finally {
            mc.func_71364_i();
        }
    }

    /** The leave's single seam onto the running client. */
    private static WorldLeave.Game liveLeave(final Minecraft mc) {
        return new WorldLeave.Game() {
            public long nowMillis() {
                return System.currentTimeMillis();
            }

            public boolean worldOpen() {
                return mc.field_71441_e != null;
            }

            public void stopReading() {
                if (mc.func_147114_u() != null) {
                    mc.func_147114_u().func_147298_b().func_150721_g();
                }
            }

            // This returns false when there is no open channel, so the caller never waits for a
            // marker that cannot run.
            public boolean queueDrainMarker(final Runnable drained) {
                Channel channel = mc.func_147114_u() == null ? null
                    : mc.func_147114_u().func_147298_b().channel();
                if (channel == null || !channel.isOpen()) {
                    return false;
                }
                // Queued on the channel's event loop behind the reads already there, then
                // handed to the game thread.
                channel.eventLoop().execute(new Runnable() {
                    public void run() {
                        mc.func_152344_a(drained);
                    }
                });
                return true;
            }

            public void readAgain() {
                // This does nothing when there is no connection or channel.
                if (mc.func_147114_u() != null && mc.func_147114_u().func_147298_b().channel() != null) {
                    mc.func_147114_u().func_147298_b().channel().config().setAutoRead(true);
                }
            }
        };
    }

    @Override
    public void serverHello(String version) {
        // The versions are written before the volatile flag, so a tick that reads the flag as true
        // also sees them.
        this.serverVersion = version;
        this.connectedServerVersion = version;
        this.serverHello = true;
    }

    /** The version the server on the attached connection announced, if any. */
    public String connectedServerVersion() {
        return connectedServerVersion;
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // serverVersion is kept here; only the per-connection version and the pending hello are
        // dropped.
        serverHello = false;
        connectedServerVersion = null;
    }

    /**
     * Whether the client is back where the reconnect left: the same save folder for
     * singleplayer, the same server entry otherwise.
     */
    private static boolean isWhereItLeft(Minecraft mc, Reconnect r) {
        // A save counts as the same place by folder equality. A server counts only if it is the
        // very same ServerData object, so another entry with the same address is elsewhere.
        if (r.folder != null) {
            return mc.func_71401_C() != null && r.folder.equals(mc.func_71401_C().func_71270_I());
        }
        return mc.func_71401_C() == null && mc.func_147104_D() == r.server;
    }

    /**
     * Answers the server's hello and, if a reconnect was rejoining, reports it done.
     */
    private void answerHello(Minecraft mc) {
        ToolkitChannel.sendToServer(ClientHello.ofThisBuild(ToolkitConfigLoader.get().isClientAllowActions()));
        sendLocalJoinProof(mc);
        if (reconnect != null && reconnect.stage == Stage.JOINING) {
            // A join already seen by onJoinWorld was checked there. Otherwise the place is checked
            // now.
            if (!reconnect.joined && !isWhereItLeft(mc, reconnect)) {
                giveUp(reconnect, "joinedElsewhere");
                return;
            }
            Reconnect done = reconnect;
            reconnect = null;
            // awayMs runs from the leave to the answered hello, so it includes connecting and
            // loading.
            long away = System.currentTimeMillis() - done.leftAtMillis;
            ToolkitLog.write(LogRecord.of(EventType.CLIENT_ACTION).add("side", "CLIENT")
                .add("forwardedBy", done.request.getForwardedBy())
                .add("step", "reconnect").add("result", "done")
                .add("awayMs", away).add("logout", done.logsOut)
                .add("leave", done.pausedLeave ? "paused" : null)
                .add("leaveWaitMs", done.pausedLeave ? String.valueOf(done.leaveWaitMs) : null)
                .add("requestTick", done.request.getRequestTick()));
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("awayMs", String.valueOf(away));
            fields.put("logout", String.valueOf(done.logsOut));
            if (done.pausedLeave) {
                fields.put("leave", "paused");
                fields.put("leaveWaitMs", String.valueOf(done.leaveWaitMs));
            }
            // The extra fields are logged always but sent only to servers that read them.
            ToolkitChannel.sendToServer(new ClientActionReport("reconnect", "done",
                null, null, null, done.request.getToken(), done.request.getRequestTick())
                .withFields(serverReadsFields() ? fields : null));
        }
    }

    @SubscribeEvent
    public void onJoinWorld(EntityJoinWorldEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the local player's own entity joining counts.
        if (mc == null || mc.field_71439_g == null || event.getEntity() != mc.field_71439_g) {
            return;
        }
        if (reconnect != null && reconnect.stage == Stage.JOINING && !reconnect.joined) {
            if (isWhereItLeft(mc, reconnect)) {
                reconnect.joined = true;
            } else {
                giveUp(reconnect, "joinedElsewhere");
            }
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // This runs once per tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Each tick runs in this order: count the death screen, answer the hello, judge last
        // tick's close, advance the sequences, then take new requests.
        Minecraft mc = Minecraft.func_71410_x();

        // Count consecutive ticks of the same death screen; a different screen restarts
        // the count.
        if (mc.field_71462_r instanceof GuiGameOver && mc.field_71462_r == countedScreen) {
            deathScreenTicks++;
        } else {
            deathScreenTicks = mc.field_71462_r instanceof GuiGameOver ? 1 : 0;
            countedScreen = mc.field_71462_r;
        }

        // The hello is held until a player and a connection exist. It is answered once, since the
        // flag is cleared first.
        if (serverHello && mc.field_71439_g != null && mc.func_147114_u() != null) {
            serverHello = false;
            answerHello(mc);
        }

        // The close ran during the previous tick's request loop and is judged here on the next
        // tick. The check is by class name, so a new instance of the same screen class reports
        // stillOpen.
        if (afterClose != null) {
            ClientActionRequest done = afterClose;
            afterClose = null;
            String showing = screenName(mc.field_71462_r);
            if (showing.equals(closedScreen)) {
                finish(done, "failed", "stillOpen", closedScreen, showing);
            } else {
                finish(done, "done", null, closedScreen, showing);
            }
        }
        if (respawn != null) {
            advanceRespawn(mc);
        }
        if (reconnect != null) {
            advanceReconnect(mc);
        }
        if (channelQuit != null) {
            advanceChannelQuit(mc);
        }

        ClientActionRequest request;
        while ((request = incoming.poll()) != null) {
            // The setting is read per request, so a change applies from the next request.
            if (!ToolkitConfigLoader.get().isClientAllowActions()) {
                finish(request, "refused", "notAllowed", screenName(mc.field_71462_r), null);
                continue;
            }
            if (channelQuit != null) {
                finish(request, "refused", "busy", screenName(mc.field_71462_r), null);
                continue;
            }
            // During a reconnect only a reconnect step gets past here, and startReconnect then
            // refuses it as busy itself.
            if (reconnect != null && !"reconnect".equals(request.getStep())) {
                finish(request, "refused", "busy", screenName(mc.field_71462_r), null);
                continue;
            }
            // Any step other than close, respawn or quit goes to startReconnect, including unknown
            // steps.
            if ("close".equals(request.getStep())) {
                close(mc, request);
            } else if ("respawn".equals(request.getStep())) {
                startRespawn(mc, request);
            } else if ("quit".equals(request.getStep())) {
                startQuit(mc, request);
            } else {
                startReconnect(mc, request);
            }
        }
    }

    private void close(Minecraft mc, ClientActionRequest request) {
        GuiScreen screen = mc.field_71462_r;
        // One close at a time: a second would overwrite the name of what was closed.
        if (afterClose != null) {
            finish(request, "refused", "busy", screenName(screen), null);
            return;
        }
        String refusal = closeRefusal(mc.field_71441_e != null, screen == null ? null : screen.getClass());
        if (refusal != null) {
            finish(request, "refused", refusal, screenName(screen), null);
            return;
        }
        closedScreen = screenName(screen);
        if (screen instanceof GuiContainer && mc.field_71439_g != null) {
            // Closing through the player also closes the container on the server.
            mc.field_71439_g.func_71053_j();
        } else {
            mc.func_147108_a(null);
        }
        afterClose = request;
    }

    /** Null for a screen that can be closed; otherwise the reason it must not be. */
    static String closeRefusal(boolean inWorld, Class<?> screen) {
        // The check order decides the reason. For example, no world and no screen gives noWorld.
        if (!inWorld) {
            return "noWorld";
        }
        if (screen == null) {
            return "noScreen";
        }
        if (GuiGameOver.class.isAssignableFrom(screen)) {
            // Respawning is its own request and carries its own guards.
            return "deathScreenUseRespawn";
        }
        if (GuiWinGame.class.isAssignableFrom(screen)) {
            return "credits";
        }
        if (GuiSleepMP.class.isAssignableFrom(screen)) {
            return "bedScreen";
        }
        if (GuiConnecting.class.isAssignableFrom(screen)
                || GuiDownloadTerrain.class.isAssignableFrom(screen)
                || GuiScreenWorking.class.isAssignableFrom(screen)) {
            return "loadingScreen";
        }
        return null;
    }

    // ===== respawn =====

    private void startRespawn(Minecraft mc, ClientActionRequest request) {
        if (respawn != null) {
            finish(request, "refused", "busy", screenName(mc.field_71462_r), null);
            return;
        }
        String refusal = respawnRefusal(mc);
        if (refusal != null && !isWaitable(refusal)) {
            // Only a waitable refusal is worth holding for.
            finish(request, "refused", refusal, screenName(mc.field_71462_r), null);
            return;
        }
        respawn = request;
        respawnWaited = 0;
        // Advancing at once lets a respawn whose screen is already ready finish in the same tick.
        advanceRespawn(mc);
    }

    private void advanceRespawn(Minecraft mc) {
        String refusal = respawnRefusal(mc);
        if (refusal == null && deathScreenTicks >= DEATH_SCREEN_READY_TICKS) {
            ClientActionRequest done = respawn;
            respawn = null;
            String screen = screenName(mc.field_71462_r);
            // The screen name is taken before the screen is cleared, so the report names the death
            // screen.
            mc.field_71439_g.func_71004_bE();
            mc.func_147108_a(null);
            finish(done, "done", null, screen, null);
            return;
        }
        boolean waitable = refusal == null || isWaitable(refusal);
        // The wait is counted only while the refusal is waitable. A refusal that stops being
        // waitable ends the wait at once with that reason. The first count happens in
        // startRespawn, so the request gives up on the 101st check; a null refusal at that point
        // is reported as timeout.
        if (!waitable || ++respawnWaited > RESPAWN_WAIT_TICKS) {
            ClientActionRequest given = respawn;
            respawn = null;
            finish(given, "refused", refusal == null ? "timeout" : refusal, screenName(mc.field_71462_r), null);
        }
    }

    /** Null when the player may respawn right now; otherwise why not. */
    private static String respawnRefusal(Minecraft mc) {
        return respawnRefusal(mc.field_71441_e != null && mc.field_71439_g != null,
            mc.field_71462_r instanceof GuiWinGame,
            mc.field_71441_e != null && mc.field_71441_e.func_72912_H().func_76093_s(),
            mc.field_71439_g != null && mc.field_71439_g.func_110143_aJ() > 0,
            mc.field_71462_r instanceof GuiGameOver);
    }

    /** The respawn gate, testable without the game. */
    static String respawnRefusal(boolean inWorld, boolean credits, boolean hardcore,
            boolean healthAboveZero, boolean deathScreen) {
        // The check order decides the reason. For example, a hardcore world with a living player
        // gives hardcore, not notDeadYet.
        if (!inWorld) {
            return "noWorld";
        }
        if (credits) {
            return "credits";
        }
        if (hardcore) {
            return "hardcore";
        }
        if (healthAboveZero) {
            return "notDeadYet";
        }
        if (!deathScreen) {
            return "noDeathScreen";
        }
        return null;
    }

    /** The refusals worth holding a respawn for, since they can clear with time. */
    static boolean isWaitable(String refusal) {
        // Only these two can clear with time. Every other refusal ends the respawn at once.
        return "notDeadYet".equals(refusal) || "noDeathScreen".equals(refusal);
    }

    // ===== reconnect =====

    /** A reconnect or quit in progress. */
    private static final class Reconnect {
        final ClientActionRequest request;
        final String folder;
        /** The display name the save is listed under; not used to find the save. */
        final String worldName;
        final ServerData server;
        /**
         * Every sequence starts in LEAVING. leftAtMillis stays 0 until AWAY is entered.
         */
        Stage stage = Stage.LEAVING;
        int ticks;
        long leftAtMillis;
        boolean joined;
        int idleTicks;
        boolean quit;
        /** Whether the leave logs the player out. */
        boolean logsOut;

        /** The pause screen shown during the leave. */
        GuiScreen pauseScreen;
        long pauseStartedAtMillis;

        /** Drain markers queued onto the integrated server, and how many have run. */
        int serverMarkersQueued;
        /**
         * This is incremented inside the task queued on the integrated server and read on the
         * client tick, hence atomic.
         */
        final AtomicInteger serverMarkersDone = new AtomicInteger();
        boolean pausedLeave;
        long leaveWaitMs;

        /** The world leave sequence. */
        final WorldLeave leave;

        Reconnect(Minecraft mc, ClientActionRequest request, String folder, String worldName, ServerData server) {
            this.request = request;
            this.folder = folder;
            this.worldName = worldName;
            this.server = server;
            this.leave = new WorldLeave(liveLeave(mc));
        }
    }

    /** Stages of a reconnect or quit. */
    private enum Stage { LEAVING, PAUSING, PROVING, AWAY, JOINING }

    private void startQuit(Minecraft mc, ClientActionRequest request) {
        // Quit and reconnect refuse while any sequence is pending, close and respawn included.
        if (reconnect != null || channelQuit != null || afterClose != null || respawn != null) {
            finish(request, "refused", "busy", screenName(mc.field_71462_r), null);
            return;
        }
        if (mc.field_71441_e == null) {
            finish(request, "refused", "noWorld", screenName(mc.field_71462_r), null);
            return;
        }
        Reconnect q = new Reconnect(mc, request, null, null, null);
        q.quit = true;
        reconnect = q;
        // The quit is reported as left before the world is actually left. The leave runs over the
        // following ticks.
        finish(request, "left", null, screenName(mc.field_71462_r), null);
    }

    private void startReconnect(Minecraft mc, ClientActionRequest request) {
        if (reconnect != null || channelQuit != null || afterClose != null || respawn != null) {
            finish(request, "refused", "busy", screenName(mc.field_71462_r), null);
            return;
        }
        String refusal = reconnectRefusal(mc.field_71441_e != null, mc.func_181540_al(),
            mc.func_71387_A(), mc.func_71401_C() != null && mc.func_71401_C().func_71344_c(),
            mc.func_147104_D() != null);
        if (refusal != null) {
            finish(request, "refused", refusal, screenName(mc.field_71462_r), null);
            return;
        }
        // This is the same value passed to the refusal as singlePlayer. The save is remembered by
        // folder, with its name kept only for display.
        if (mc.func_71387_A()) {
            reconnect = new Reconnect(mc, request, mc.func_71401_C().func_71270_I(),
                mc.func_71401_C().func_71221_J(), null);
            reconnect.logsOut = request.isLogout();
        } else {
            reconnect = new Reconnect(mc, request, null, null, mc.func_147104_D());
            // Leaving a remote server always logs out.
            reconnect.logsOut = true;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("logout", String.valueOf(reconnect.logsOut));
        finish(request, "left", null, screenName(mc.field_71462_r), null, fields);
    }

    /** Null when the player may leave; otherwise why not. */
    static String reconnectRefusal(boolean inWorld, boolean realms, boolean singlePlayer,
            boolean openToLan, boolean hasServerData) {
        // Realms is refused before the save check. A save is refused only when opened to LAN, and
        // needs no server data.
        if (!inWorld) {
            return "noWorld";
        }
        if (realms) {
            return "realms";
        }
        if (singlePlayer) {
            return openToLan ? "openToLan" : null;
        }
        if (!hasServerData) {
            // Without server data there is no address to return to.
            return "noServerData";
        }
        return null;
    }

    // ===== leave the world, for both reconnect and quit =====

    private void advanceReconnect(Minecraft mc) {
        Reconnect r = reconnect;
        r.ticks++;
        if (r.stage == Stage.PAUSING || r.stage == Stage.PROVING) {
            advanceLeavePause(mc, r);
            return;
        }
        if (r.stage == Stage.LEAVING) {
            WorldLeave.Next next = r.leave.tick();
            if (next == WorldLeave.Next.WAIT) {
                return;
            }
            if (next == WorldLeave.Next.LEFT_ALREADY) {
                // The reconnect slot is cleared before the call so that no later tick drives this
                // quit again.
                if (r.quit) {
                    reconnect = null;
                    mc.func_71400_g();
                    return;
                }
                // The world is already gone; the away countdown starts now.
                r.stage = Stage.AWAY;
                r.ticks = 0;
                r.leftAtMillis = System.currentTimeMillis();
                return;
            }
            if (r.quit) {
                reconnect = null;
                if (!mc.func_71387_A()) {
                    mc.field_71441_e.func_72882_A();
                }
                mc.func_71400_g();
                return;
            }
            // For a remote server the world call comes first, then the world is set to null, then
            // the multiplayer menu is shown. A save without logout goes straight to the main menu.
            if (r.folder == null) {
                mc.field_71441_e.func_72882_A();
                mc.func_71403_a(null);
                showMenuAfterUnload(mc, new GuiMultiplayer(new GuiMainMenu()));
            } else if (r.logsOut) {
                // Singleplayer logout: pause and drain before leaving.
                startLeavePause(mc, r);
                return;
            } else {
                mc.func_71403_a(null);
                showMenuAfterUnload(mc, new GuiMainMenu());
            }
            r.stage = Stage.AWAY;
            r.ticks = 0;
            r.leftAtMillis = System.currentTimeMillis();
            return;
        }
        // Elapsed time counts from the moment the world was left, not from the rejoin, so the
        // joining deadline covers the away time too. For example, awaySeconds 10 gives a deadline
        // of 70000 ms, or 310000 ms while a save is still loading.
        long elapsed = System.currentTimeMillis() - r.leftAtMillis;
        long deadline = r.request.getAwaySeconds() * 1000L + REJOIN_DEADLINE_MS;
        if (r.stage == Stage.AWAY) {
            // The rejoin needs no world, no integrated server and a menu screen shown for at least
            // 20 ticks in AWAY. It also waits out the full away time, so awaySeconds 0 still waits
            // the 20 ticks.
            boolean atMenu = mc.field_71441_e == null && mc.func_71401_C() == null
                && mc.field_71462_r != null && isMenuScreen(mc.field_71462_r.getClass());
            if (atMenu && r.ticks >= REJOIN_SETTLE_TICKS && elapsed >= r.request.getAwaySeconds() * 1000L) {
                rejoin(mc, r);
            } else if (elapsed > deadline) {
                // The reason depends only on whether a world is open when the deadline passes.
                giveUp(r, mc.field_71441_e != null ? "joinedElsewhere" : "notAtMenu");
            }
            return;
        }
        // JOINING: wait for the player entity to appear, with a deadline and a reason.
        boolean worldLoading = r.folder != null && mc.func_71401_C() != null;
        // A disconnected screen ends any rejoin immediately, before the other checks.
        if (mc.field_71462_r instanceof GuiDisconnected) {
            giveUp(r, "connectFailed");
        } else if (r.folder != null && !worldLoading
                && mc.field_71441_e == null && mc.field_71462_r != null
                && isMenuScreen(mc.field_71462_r.getClass())
                && !(mc.field_71462_r instanceof GuiOldSaveLoadConfirm)
                && ++r.idleTicks >= LOAD_ABORT_TICKS) {
            giveUp(r, "loadAborted");
        } else if (elapsed > deadline + (worldLoading ? WORLD_LOAD_EXTRA_MS : 0L)) {
            giveUp(r, "timeout");
        }
    }

    /** Opens the pause screen that the leave waits behind. */
    private static void startLeavePause(Minecraft mc, Reconnect r) {
        r.pauseScreen = new LeavePauseScreen();
        r.stage = Stage.PAUSING;
        r.pauseStartedAtMillis = System.currentTimeMillis();
        mc.func_147108_a(r.pauseScreen);
    }

    private void advanceLeavePause(Minecraft mc, Reconnect r) {
        long waited = System.currentTimeMillis() - r.pauseStartedAtMillis;
        // LeaveStep decides from the stage, the world and server, whether our pause screen is
        // still up, func_147113_T, the marker counts and the time waited.
        LeaveStep.Next next = LeaveStep.next(r.stage == Stage.PROVING,
            mc.field_71441_e != null && mc.func_71401_C() != null,
            r.pauseScreen != null && mc.field_71462_r == r.pauseScreen,
            mc.func_147113_T(), r.serverMarkersQueued, r.serverMarkersDone.get(), waited);

        switch (next) {
            case PROVE:
                r.stage = Stage.PROVING;
                // The first marker moves the leave to PROVING. QUEUE_SECOND adds one more.
                queueServerMarker(mc, r);
                return;
            case QUEUE_SECOND:
                queueServerMarker(mc, r);
                return;
            case LEAVE:
                // The markers have run, so the world is left from the pause.
                r.pausedLeave = true;
                r.leaveWaitMs = waited;
                // Same order as the remote leave: the world call, then null, then the menu.
                mc.field_71441_e.func_72882_A();
                mc.func_71403_a(null);
                showMenuAfterUnload(mc, new GuiMainMenu());
                r.stage = Stage.AWAY;
                r.ticks = 0;
                r.leftAtMillis = System.currentTimeMillis();
                return;
            case TIMEOUT:
                // The pause screen is cleared only if it is still the one this leave opened. Any
                // other screen is left in place.
                if (mc.field_71462_r == r.pauseScreen) {
                    mc.func_147108_a(null);
                }
                endLeave(mc, r, "leaveTimeout", waited);
                return;
            case INTERRUPTED:
                endLeave(mc, r, "leaveInterrupted", waited);
                return;
            default:
                return;
        }
    }

    /** Queues one drain marker onto the integrated server's task queue, if there is one. */
        private static void queueServerMarker(Minecraft mc, final Reconnect r) {
        // Without an integrated server nothing is queued and the count stays as it is.
        IntegratedServer server = mc.func_71401_C();
        if (server == null) {
            return;
        }
        // The queued count rises before the task is handed over, so the done count can never
        // exceed it.
        r.serverMarkersQueued++;
        server.func_152344_a(new Runnable() {
            public void run() {
                r.serverMarkersDone.incrementAndGet();
            }
        });
    }

    /**
     * Ends a paused leave that did not complete, reporting it to the server when still
     * connected and only recording it otherwise.
     */
    private void endLeave(Minecraft mc, Reconnect r, String reason, long waited) {
        reconnect = null;
        boolean connected = mc.func_147114_u() != null;
        r.leave.cancel();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("logout", "true");
        // The leave is reported as paused only if it had reached PROVING.
        fields.put("leave", r.stage == Stage.PROVING ? "paused" : "notPaused");
        fields.put("leaveWaitMs", String.valueOf(waited));
        // The server is only sent the failure while a connection exists. Otherwise it is only
        // logged.
        if (connected) {
            finish(r.request, "failed", reason, screenName(mc.field_71462_r), null, fields);
        } else {
            record(r.request, "failed", reason, screenName(mc.field_71462_r), null, fields);
        }
    }

    /** Whether a screen is a menu rather than a connecting, loading or disconnected screen. */
    public static boolean isMenuScreen(Class<?> screen) {
        // Any screen other than these four counts as a menu. The class must not be null, and
        // callers check the screen first.
        return !GuiConnecting.class.isAssignableFrom(screen)
            && !GuiScreenWorking.class.isAssignableFrom(screen)
            && !GuiDownloadTerrain.class.isAssignableFrom(screen)
            && !GuiDisconnected.class.isAssignableFrom(screen);
    }

    /**
     * Rejoins from the menu: a server reconnect connects to the saved server again, a
     * save reconnect loads the save with the same folder.
     */
    private void rejoin(Minecraft mc, Reconnect r) {
        // The stage moves to JOINING before the attempt, so a missing save still ends from
        // JOINING.
        r.stage = Stage.JOINING;
        r.ticks = 0;

        if (r.server != null) {
            // The server is rejoined through a connecting screen whose parent is the multiplayer
            // menu.
            mc.func_147108_a(new GuiConnecting(new GuiMultiplayer(new GuiMainMenu()), mc, r.server));
            return;
        }

        // The save is found by its folder, not its display name.
        WorldSummary summary = null;
        try {
            // The folder is checked before the list is searched. Any exception while reading the
            // saves is reported as saveNotFound.
            if (mc.func_71359_d().func_90033_f(r.folder)) {
                for (WorldSummary candidate : mc.func_71359_d().func_75799_b()) {
                    if (r.folder.equals(candidate.func_75786_a())) {
                        summary = candidate;
                        break;
                    }
                }
            }
        } catch (Exception unreadable) {
            summary = null;
        }
        if (summary == null) {
            giveUp(r, "saveNotFound");
            return;
        }
        FMLClientHandler.instance().tryLoadExistingWorld(
            new GuiWorldSelection(new GuiMainMenu()), summary);
    }

    /** Gives up on the reconnect and records why. */
    private void giveUp(Reconnect r, String reason) {
        // This only writes the log. Nothing is sent to the server, which was already told left.
        reconnect = null;
        ToolkitLog.write(LogRecord.of(EventType.CLIENT_ACTION).add("side", "CLIENT")
            .add("forwardedBy", r.request.getForwardedBy())
            .add("step", "reconnect").add("result", "failed").add("reason", reason)
            .add("folder", r.folder)
            .add("requestTick", r.request.getRequestTick()));
    }

    private static String screenName(GuiScreen screen) {
        if (screen == null) {
            return "none";
        }
        // Keep at most the last 128 characters so a long class name cannot make the log
        // line unbounded.
        String name = screen.getClass().getName();
        // For example, a 200-character name keeps characters 72 to 199.
        return name.length() <= 128 ? name : name.substring(name.length() - 128);
    }

    private void finish(ClientActionRequest request, String result, String reason, String screen, String showing) {
        finish(request, result, reason, screen, showing, null);
    }

    private void finish(ClientActionRequest request, String result, String reason, String screen, String showing,
                        Map<String, String> fields) {
        // Record first: the report to the server is best-effort.
        record(request, result, reason, screen, showing, fields);
        ToolkitChannel.sendToServer(new ClientActionReport(request.getStep(), result, reason, screen, showing,
            null, request.getRequestTick()).withFields(serverReadsFields() ? fields : null));
    }

    private static void record(ClientActionRequest request, String result, String reason, String screen,
                               String showing, Map<String, String> fields) {
        LogRecord record = LogRecord.of(EventType.CLIENT_ACTION).add("side", "CLIENT")
            .add("forwardedBy", request.getForwardedBy())
            .add("step", request.getStep()).add("result", result).add("reason", reason)
            .add("screen", screen).add("showing", showing);
        if (fields != null) {
            for (java.util.Map.Entry<String, String> field : fields.entrySet()) {
                record.add(field.getKey(), field.getValue());
            }
        }
        record.add("requestTick", request.getRequestTick());
        ToolkitLog.write(record);
    }

    /**
     * Whether the connected server reads the extra fields on a report; a server that
     * announced a version before 1.7.0 is sent none.
     */
    private boolean serverReadsFields() {
        // The volatile field is read once. It is not cleared on disconnect, so the last announced
        // version still decides after a disconnect.
        String version = serverVersion;
        return version != null && ToolkitChannel.atLeast(version, ToolkitChannel.VERSION_1_7_0);
    }
}
