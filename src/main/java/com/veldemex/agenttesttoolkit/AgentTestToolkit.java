/*
 * Wires the toolkit into the Forge lifecycle. Pre-initialisation loads the configuration and
 * registers the network channel. Initialisation subscribes the session, inbox, fixture, scenario
 * and observer listeners and connects the report receivers and the prompt-panel hider. Server
 * start registers the command. While a server runs, the end phase of every tick drives held-back
 * client sends, then the bundle scheduler, then the active session, in that order. Server stop
 * first discards live bundle runs, then clears pending fixture removals, checkpoints and inbox
 * gate state, removes the local-join secret and has LocalJoinOperators revoke what it still holds.
 */
package com.veldemex.agenttesttoolkit;

import com.veldemex.agenttesttoolkit.command.DevToolCommand;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.command.sub.CheckpointSubCommand;
import com.veldemex.agenttesttoolkit.fixture.FixtureRemovals;
import com.veldemex.agenttesttoolkit.observe.ItemPickupObserver;
import com.veldemex.agenttesttoolkit.observe.OperatorDeathObserver;
import com.veldemex.agenttesttoolkit.scenario.Scenarios;
import com.veldemex.agenttesttoolkit.state.ToolkitState;
import com.veldemex.agenttesttoolkit.wait.LogLineWait;
import com.veldemex.agenttesttoolkit.wait.PromptPanels;
import com.veldemex.agenttesttoolkit.command.InboxClientFailures;
import com.veldemex.agenttesttoolkit.command.sub.ScreenshotSubCommand;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inbox.InboxGate;
import com.veldemex.agenttesttoolkit.inbox.InboxPoller;
import com.veldemex.agenttesttoolkit.inbox.LocalJoinListener;
import com.veldemex.agenttesttoolkit.inbox.LocalJoinOperators;
import com.veldemex.agenttesttoolkit.integration.Integrations;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;
import com.veldemex.agenttesttoolkit.proxy.CommonProxy;
import com.veldemex.agenttesttoolkit.session.HostNameListener;
import com.veldemex.agenttesttoolkit.session.OperatorLogoutListener;
import com.veldemex.agenttesttoolkit.session.WorldChangeListener;
import com.veldemex.agenttesttoolkit.wait.ClientReports;
import com.veldemex.agenttesttoolkit.wait.DeferredSends;
import com.veldemex.agenttesttoolkit.wait.OperatorCheckpoints;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * The mod's entry point: loads the configuration, joins the listeners to the event bus and
 * registers the {@code /devtool} command when a server starts.
 */
@Mod(modid = Tags.MOD_ID, name = Tags.MOD_NAME, version = Tags.VERSION)
public class AgentTestToolkit {

    /**
     * FML injects ClientProxy on a client and CommonProxy on a dedicated server before the
     * lifecycle events run, so init can call applyClientDefaults without a null check.
     */
    @SidedProxy(clientSide = "com.veldemex.agenttesttoolkit.proxy.ClientProxy",
            serverSide = "com.veldemex.agenttesttoolkit.proxy.CommonProxy")
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Runs first in pre-initialisation, so the configuration is in place before the channel is
        // registered and before any listener is created in init.
        ToolkitConfigLoader.load(event.getModConfigurationDirectory());
        // The channel exists from pre-initialisation on; init then only attaches the screenshot
        // and log-watch report receivers to it.
        ToolkitChannel.register();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        MinecraftForge.EVENT_BUS.register(new WorldChangeListener());
        MinecraftForge.EVENT_BUS.register(new HostNameListener());
        MinecraftForge.EVENT_BUS.register(new OperatorLogoutListener());
        MinecraftForge.EVENT_BUS.register(new ClientCapabilities.LogoutListener());
        ToolkitChannel.setReportReceiver(new ScreenshotSubCommand.ReportRecorder());
        ClientReports.install();
        MinecraftForge.EVENT_BUS.register(new ClientReports.LogoutListener());
        MinecraftForge.EVENT_BUS.register(new DeferredSends.LogoutListener());
        MinecraftForge.EVENT_BUS.register(new InboxGate());
        MinecraftForge.EVENT_BUS.register(new InboxPoller());
        // One instance serves two roles: it hears capability reports and receives bus events, so
        // state gathered from one is visible to the other.
        InboxClientFailures failures = new InboxClientFailures();
        ClientCapabilities.addReportListener(failures);
        MinecraftForge.EVENT_BUS.register(failures);
        MinecraftForge.EVENT_BUS.register(new LocalJoinListener());
        MinecraftForge.EVENT_BUS.register(new LocalJoinOperators.LogoutListener());
        MinecraftForge.EVENT_BUS.register(new FixtureRemovals());
        MinecraftForge.EVENT_BUS.register(new Scenarios());
        MinecraftForge.EVENT_BUS.register(new OperatorDeathObserver());
        MinecraftForge.EVENT_BUS.register(new ItemPickupObserver());
        MinecraftForge.EVENT_BUS.register(new LogLineWait.LogoutListener());
        MinecraftForge.EVENT_BUS.register(new CheckpointSubCommand.PanelLogoutListener());
        ToolkitChannel.setLogWatchReportReceiver(LogLineWait.receiver());
        PromptPanels.setHider(CheckpointSubCommand::sendHide);
        // The @Mod.EventHandler methods are called by FML directly; only this registration lets
        // onServerTick receive server ticks.
        MinecraftForge.EVENT_BUS.register(this);
        proxy.applyClientDefaults();
        // A null result means the integration loaded or was not needed; any other value is a
        // failure message, which is logged while loading carries on.
        String baublesFailure = Integrations.init(Loader.isModLoaded(Integrations.BAUBLES_MOD_ID));
        if (baublesFailure != null) {
            ToolkitLog.error("Baubles integration not loaded", baublesFailure);
        }
    }

    /** Every server tick: held-back client steps go out once they may, bundle runs advance, and so does the session. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // A server tick event fires once in the START phase and once in the END phase; filtering
        // on END keeps this work to one pass per tick, after the world has ticked.
        if (event.phase == TickEvent.Phase.END) {
            // Deferred client sends go out before bundle runs advance, so a send released this
            // tick leaves before the next bundle step is dispatched.
            DeferredSends.tickGame();
            Bundles.scheduler().tick();
            if (ToolkitState.getActiveSession() != null) {
                ToolkitState.getActiveSession().advanceTick();
            }
        }
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        event.registerServerCommand(new DevToolCommand());
        // Only a dedicated server reads a proof; the host of an integrated one is known without it.
        if (event.getServer().func_71262_S()) {
            LocalJoinListener.writeSecret();
        }
        // Runs on every server start, dedicated or integrated, after the command is registered.
        LocalJoinOperators.revokeLeftovers(event.getServer());
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        // Bundle runs are discarded first; each writes its end record marked as discarded, without
        // a chat announcement, before the state they may use is reset below.
        Bundles.scheduler().discardAll();
        FixtureRemovals.discardPending();
        OperatorCheckpoints.reset();
        InboxGate.serverStopping();
        LocalJoinListener.removeSecret();
        // The server may already be gone at this point, in which case revokeAtStop is skipped; the
        // earlier cleanup steps do not need it.
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server != null) {
            LocalJoinOperators.revokeAtStop(server);
        }
    }
}
