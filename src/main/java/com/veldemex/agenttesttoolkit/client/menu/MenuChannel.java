/*
 * Polls an inbox directory on every client tick and turns each claimed request file into one
 * client step, answering it with a result file and a log record. onClientTick drives everything:
 * it ticks the question watcher, advances any running step and any world quit, and every
 * INTERVAL_TICKS ticks checks the enable switch. When enabled, it either starts the channel
 * (refusing leftovers, then writing status.json) or polls new requests. poll sends each request to
 * a refusal or to a starter such as create, open, connect, mods or a screen step, and the step
 * field holds the one running step until finish clears it and writes the answer. Callbacks that
 * arrive later compare the current step with the one they started with, so an answer for a step
 * already finished or replaced is dropped.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.veldemex.agenttesttoolkit.client.ClientActionExecutor;
import com.veldemex.agenttesttoolkit.client.PauseNote;
import com.veldemex.agenttesttoolkit.client.ScreenSteps;
import com.veldemex.agenttesttoolkit.client.ScreenshotTaker;
import com.veldemex.agenttesttoolkit.client.WorldLeave;
import com.veldemex.agenttesttoolkit.client.screen.ScreenClicker;
import com.veldemex.agenttesttoolkit.client.screen.ScreenReader;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inbox.InboxFiles;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ScreenshotRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiDownloadTerrain;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiScreenWorking;
import net.minecraft.client.gui.GuiWorldSelection;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.storage.WorldSummary;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.common.StartupQuery;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Client side of the request channel. Polls the client inbox, claims one request
 * at a time and answers each with a result file; the question watcher arms only
 * for the steps that open or reach a world.
 */
public final class MenuChannel {

    /** Poll every half second. */
    static final int INTERVAL_TICKS = 10;

    /** A hung menu action must not wedge the channel forever. */
    static final long STEP_DEADLINE_MS = 60000L;

    /** Extra time allowed while an integrated server is loading a world. */
    static final long WORLD_LOAD_EXTRA_MS = 240000L;

    /** Ticks back at a menu during a join before the attempt counts as aborted. */
    static final int LOAD_ABORT_TICKS = 40;

    /**
     * Port splitHostPort uses when the address gives none.
     */
    static final int DEFAULT_PORT = 25565;

    /**
     * Reason written when advance finds a step past its deadline; also handed to the mod-list
     * driver's end.
     */
    static final String REASON_TIMEOUT = "timeout";

    /**
     * Encoding for the bytes of status.json.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // Srg names of GuiDisconnected's title and message fields.
    private static final String DISCONNECT_TITLE = "field_146306_a";

    private static final String DISCONNECT_MESSAGE = "field_146304_f";

    /**
     * Resolved lazily by readText on first use; stays null if the lookup fails, and that text is
     * then left out of the disconnect fields.
     */
    private static Field disconnectTitle;

    private static Field disconnectMessage;

    /**
     * Set before the lookup so a failed lookup is never retried; read and written only under the
     * class lock in readText.
     */
    private static boolean disconnectFieldsResolved;

    private final ClientActionExecutor actions;

    private final ScreenshotTaker screenshots;

    private final PauseNote pause;

    private final ScreenSteps screens;

    /**
     * Ticked on every client tick, armed only by open, and disarmed by finish for joining steps.
     */
    private final QuestionWatch questions = new QuestionWatch();

    /**
     * Counts client ticks up to INTERVAL_TICKS and is reset to 0 each time the inbox is read.
     */
    private int ticks;

    /**
     * False until start runs; reset whenever the enable switch changes, so the next enabled round
     * runs start again and refuses whatever piled up meanwhile.
     */
    private boolean started;

    /**
     * Null until the first check, so the first check always counts as a change and deletes any
     * status.json left from before.
     */
    private Boolean lastEnabled;

    /**
     * Written into status.json as startedAtMillis.
     */
    private long startedAtMillis;

    /**
     * The running step, or null when idle; passed to ChannelAnswer as the busy flag, set by each
     * starter and cleared by finish or a refusal in screenStep.
     */
    private Step step;

    /** True once a "quit" has been accepted; no further requests are read. */
    private boolean quitting;

    /** The leave a "quit" starts while a world is loaded, ticked on the client tick. */
    private WorldQuit worldQuit;

    /** Ids already reported as duplicates, so each is logged once. */
    private final Set<String> reportedDuplicates = new HashSet<String>();

    /** One running step and everything needed to finish it. */
    private static final class Step {

        final MenuRequest request;

        /**
         * Taken when the Step is built; advance measures every deadline from it.
         */
        final long startedAtMillis = System.currentTimeMillis();

        /**
         * True for create, open and connect: those steps end on joining a world, get the
         * disconnect, idle and budget checks in advance, and disarm the question watcher in
         * finish.
         */
        final boolean joins;

        /**
         * Save folder for create and open; null for a server connect, which is how advance and
         * onJoinWorld tell the two kinds apart.
         */
        String folder;

        /**
         * The ServerData handed to the client on connect; onJoinWorld compares against it by
         * reference.
         */
        ServerData server;

        /**
         * Incremented on each tick where advance sees no world and a menu; it is never reset, so
         * LOAD_ABORT_TICKS such ticks over the whole step end it even if they are not consecutive.
         */
        int idleTicks;

        /**
         * Set only for the mods step; advance ticks it and onRenderTick gives it frames.
         */
        ModListDriver driver;

        Step(MenuRequest request, boolean joins) {
            this.request = request;
            this.joins = joins;
        }
    }

    public MenuChannel(ClientActionExecutor actions, ScreenshotTaker screenshots,
            PauseNote pause, ScreenSteps screens) {
        this.actions = actions;
        this.screenshots = screenshots;
        this.pause = pause;
        this.screens = screens;
    }

    /** The inbox, or null before configuration is open. */
    public static File directory() {
        File config = ToolkitConfigLoader.getConfigDirectory();
        return config == null ? null : new File(config, "client-inbox");
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase does work, so each client tick runs this once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The watcher is ticked first, every tick, whether or not the channel is enabled.
        questions.tick(mc);
        // A running step keeps advancing even while polling is switched off.
        if (step != null) {
            advance(mc);
        }
        // While set, the world quit is passed to ChannelAnswer with isOnReconnect; it is dropped
        // once it reports itself over.
        if (worldQuit != null) {
            worldQuit.tick();
            if (worldQuit.isOver()) {
                worldQuit = null;
            }
        }
        // Everything below runs once per INTERVAL_TICKS ticks: with 10, ticks 1 to 9 return here
        // and the tenth resets the counter and reads the inbox.
        if (++ticks < INTERVAL_TICKS) {
            return;
        }
        ticks = 0;
        File directory = directory();
        // No configuration directory yet: the inbox is skipped until one exists.
        if (directory == null) {
            return;
        }
        boolean enabled = ToolkitConfigLoader.get().isClientRequestChannel();
        // The switch can change at runtime; status.json is dropped on every change
        // and written again when the channel starts.
        if (lastEnabled == null || lastEnabled.booleanValue() != enabled) {
            lastEnabled = Boolean.valueOf(enabled);
            started = false;
            new File(directory, "status.json").delete();
        }
        if (!enabled) {
            return;
        }
        // A fresh InboxFiles each round; the only claim state kept across rounds is
        // reportedDuplicates.
        InboxFiles files = new InboxFiles(directory);
        // The first enabled round only clears leftovers and writes the status; new requests are
        // handled from the next round on.
        if (!started) {
            start(files);
        } else {
            poll(mc, files);
        }
    }

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the mod-list driver wants per-frame calls; other steps and an idle channel ignore
        // render ticks.
        if (event.phase == TickEvent.Phase.END && step != null && step.driver != null) {
            step.driver.frame(Minecraft.func_71410_x());
        }
    }

    /** Lowest priority, so the screen seen is the one the other handlers settled on. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onGuiOpen(GuiOpenEvent event) {
        questions.onGuiOpen(event);
    }

    /**
     * Marks the channel started, refuses every pending request as placedBeforeStart, and writes
     * status.json only after all of them have been answered.
     */
    private void start(InboxFiles files) {
        started = true;
        startedAtMillis = System.currentTimeMillis();
        // The inbox directory is created if needed before it is listed.
        files.ensureDirectory();
        // Anything still sitting in the inbox was placed before now and must not be
        // acted on.
        for (String id : files.pendingIds()) {
            // claim returns null when the file cannot be taken; reportDuplicate logs it only when
            // it was already claimed.
            InboxFiles.Claim claim = files.claim(id);
            if (claim == null) {
                reportDuplicate(files, id);
                continue;
            }
            // Even a request that fails to parse is answered, with the same placedBeforeStart
            // refusal.
            MenuRequest request = MenuRequest.parse(claim.getId(), claim.getContent());
            record("claimed", request, null, null, null);
            refuse(files, request, "placedBeforeStart");
        }
        writeStatus(files.getDirectory());
    }

    /**
     * Claims pending ids in the order pendingIds gives and decides each one at once; a step
     * started for one id sets step, so for later ids in the same round ChannelAnswer is told the
     * channel is busy.
     */
    private void poll(final Minecraft mc, InboxFiles files) {
        for (String id : files.pendingIds()) {
            // Once a quit is accepted nothing further is claimed.
            if (quitting) {
                return;
            }
            InboxFiles.Claim claim = files.claim(id);
            if (claim == null) {
                reportDuplicate(files, id);
                continue;
            }
            final MenuRequest request = MenuRequest.parse(claim.getId(), claim.getContent());
            record("claimed", request, null, null, null);
            String kind = request.getStep();
            // ChannelAnswer picks a route from the kind and the client state: a running step, a
            // reconnect or world quit in progress, field_71441_e present, a joining screen, and a
            // paused single-player flag built from three inputs.
            ChannelAnswer.Answer answer = ChannelAnswer.of(kind,
                    step != null,
                    actions.isOnReconnect() || worldQuit != null,
                    mc.field_71441_e != null,
                    MenuChannel.isJoining(mc.field_71462_r),
                    ChannelAnswer.pausedSinglePlayer(mc.field_71441_e != null,
                            mc.func_71401_C() != null, pause.isPaused()));
            // The checks run in order: a parse failure wins, then the ChannelAnswer routes, then
            // kind checks, then the screen tests; for example a mods request for an unloaded mod
            // is refused notFound even when no menu is showing.
            if (!request.isAccepted()) {
                // A request that failed to parse carries its own refusal reason.
                refuse(files, request, request.getRefusal(), request.getDetail());
            } else if (answer == ChannelAnswer.Answer.BUSY) {
                refuse(files, request, "busy");
            } else if (answer == ChannelAnswer.Answer.CLOSE) {
                close(mc, files, request);
            } else if (answer == ChannelAnswer.Answer.QUIT_WORLD) {
                quitWorld(mc, files, request);
            } else if (answer == ChannelAnswer.Answer.PAUSED_SCREEN) {
                takeScreenStep(mc, files, request, true);
            } else if (answer == ChannelAnswer.Answer.IN_WORLD) {
                refuse(files, request, "inWorld",
                        pauseDetail(mc));
            } else if ("close".equals(kind)) {
                // close outside a paused world has nothing to close.
                refuse(files, request, "notPaused", pauseDetail(mc));
            } else if ("mods".equals(kind) && !ModListDriver.isLoaded(request.getArgs().get(0))) {
                // Checked before the screen is touched.
                refuse(files, request, "notFound");
            } else if (isShown(kind) ? !canShow(mc) : !isAtMenu(mc)) {
                // Reading steps need canShow and all other kinds need isAtMenu; either failing is
                // answered busy.
                refuse(files, request, "busy");
            } else if ("mods".equals(kind) && !(mc.field_71462_r instanceof GuiMainMenu)) {
                // The mod list is reached from the title screen.
                refuse(files, request, "notTitleScreen",
                        "screen=" + screenName(mc.field_71462_r));
            } else {
                // Reached only at a menu, with every earlier route declined.
                begin(mc, files, request);
            }
        }
    }

    /** Steps that only look at the screen; they are allowed on a few more screens than menu steps. */
    private static boolean isShown(String kind) {
        // click, type and config are not in this list, so they need isAtMenu unless the paused
        // route takes them.
        return "screen".equals(kind) || "screenshot".equals(kind)
                || "hover".equals(kind) || "pointer".equals(kind);
    }

    /** Whether the client is connecting to a server, working, or loading terrain. */
    static boolean isJoining(GuiScreen screen) {
        return screen instanceof GuiConnecting || screen instanceof GuiScreenWorking
                || screen instanceof GuiDownloadTerrain;
    }

    /**
     * Starts leaving the current world for a quit; the leave and the answer about
     * it both run from the client tick.
     */
    private void quitWorld(final Minecraft mc, final InboxFiles files,
            final MenuRequest request) {
        // The pause state at the start is reported with the answer.
        final boolean paused = mc.func_147113_T();
        // WorldQuit.start returns null when it does not take the quit, which is refused busy
        // below; otherwise onClientTick ticks it until isOver. The paused value captured above is
        // added to every answer and to the started record.
        worldQuit = WorldQuit.start(new WorldQuit.Game() {

            @Override
            public long nowMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public boolean startLeave(WorldLeave.Left left) {
                return actions.startChannelLeave(mc, left);
            }

            @Override
            public void cancelLeave() {
                actions.cancelChannelLeave();
            }

            @Override
            public void answer(String outcome, String reason, Map<String, String> fields) {
                // Copied so paused can be added without changing the map WorldQuit passed in.
                Map<String, String> all = new LinkedHashMap<String, String>(fields);
                all.put("paused", String.valueOf(paused));
                MenuChannel.record(outcome, request, reason, null, all);
                // Any outcome other than done is written as failed with the reason.
                MenuResult result = "done".equals(outcome)
                        ? MenuResult.done(request) : MenuResult.failed(request, reason);
                for (Map.Entry<String, String> field : all.entrySet()) {
                    result.with(field.getKey(), field.getValue());
                }
                result.writeTo(files.getDirectory());
            }

            @Override
            public void shutdown() {
                // Stop taking requests before the client exits.
                quitting = true;
                // status.json is removed so the channel no longer reads as listening while the
                // client shuts down.
                new File(files.getDirectory(), "status.json").delete();
                // The client is asked to stop only after quitting is set and status.json is gone.
                mc.func_71400_g();
            }
        });
        // Nothing was started: the quit is refused and no started record is logged.
        if (worldQuit == null) {
            refuse(files, request, "busy");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("paused", String.valueOf(paused));
        record("started", request, null, null, fields);
    }

    private String pauseDetail(Minecraft mc) {
        // Detail for refusals, for example "paused=true screen=" followed by the screen class
        // name; the screen part is left out when no screen is open.
        return "paused=" + mc.func_147113_T()
                + (mc.field_71462_r == null ? "" : " screen=" + mc.field_71462_r.getClass().getName());
    }

    /** Logs an id whose file is already claimed, once per id. */
    private void reportDuplicate(InboxFiles files, String id) {
        // Nothing is logged when the claim failed for another cause; the set makes a repeated id
        // log once for the life of the channel.
        if (files.isAlreadyClaimed(id) && reportedDuplicates.add(id)) {
            ToolkitLog.write(LogRecord.of(EventType.MENU_STEP)
                    .add("side", "CLIENT")
                    .add("action", "refused")
                    .add("id", id)
                    .add("reason", "duplicateId"));
        }
    }

    /**
     * Needs isOutsideWorld and an open screen; a disconnect screen passes outright, while any
     * other screen must be a menu screen by ClientActionExecutor and not a question by
     * ConfirmScreens.
     */
    static boolean isAtMenu(Minecraft mc) {
        if (!isOutsideWorld(mc) || mc.field_71462_r == null) {
            return false;
        }
        Class<?> screen = mc.field_71462_r.getClass();
        // A disconnect screen counts as a menu; question screens do not.
        if (GuiDisconnected.class.isAssignableFrom(screen)) {
            return true;
        }
        return ClientActionExecutor.isMenuScreen(screen)
                && !ConfirmScreens.isQuestion(ScreenReader.hierarchy(screen));
    }

    /** Screen-reading steps also run on the old-save question screen. */
    private static boolean canShow(Minecraft mc) {
        // isAtMenu, or the same outside-world test with a screen whose class hierarchy
        // ConfirmScreens marks as the old-save question.
        return isAtMenu(mc) || (isOutsideWorld(mc) && mc.field_71462_r != null
                && ConfirmScreens.isOldSave(ScreenReader.hierarchy(mc.field_71462_r.getClass())));
    }

    private static boolean isOutsideWorld(Minecraft mc) {
        // All three client references must be null.
        return mc.field_71441_e == null && mc.func_71401_C() == null && mc.func_147114_u() == null;
    }

    /**
     * Runs one accepted kind: quit answers and stops the client at once, screen kinds go to
     * takeScreenStep, and mods, create and open have their own starters; any other kind is handled
     * as a server connect.
     */
    private void begin(Minecraft mc, InboxFiles files, MenuRequest request) {
        String kind = request.getStep();
        if ("quit".equals(kind)) {
            // Set first so any later ids in this poll round stay in the inbox unclaimed.
            quitting = true;
            // Answered before the client is asked to quit.
            java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
            // This path is reached only through isAtMenu, so no world is left; leaving a world is
            // quitWorld's path.
            fields.put("leftWorld", "false");
            record("done", request, null, null, fields);
            MenuResult.done(request).with("leftWorld", "false").writeTo(files.getDirectory());
            new File(files.getDirectory(), "status.json").delete();
            mc.func_71400_g();
            return;
        }
        // Screen kinds are handled there and report true; the rest fall through.
        if (takeScreenStep(mc, files, request, false)) {
            return;
        }
        if ("mods".equals(kind)) {
            mods(mc, request);
        } else if ("create".equals(kind)) {
            create(mc, files, request);
        } else if ("open".equals(kind)) {
            open(mc, files, request);
        } else {
            connect(mc, files, request);
        }
    }

    /**
     * @return true if the request was a screen step and has been taken.
     */
    private boolean takeScreenStep(Minecraft mc, InboxFiles files, MenuRequest request, boolean paused) {
        // paused is true only on the PAUSED_SCREEN route from poll and is copied into each answer.
        String kind = request.getStep();
        if ("screen".equals(kind)) {
            describe(mc, files, request, paused);
        } else if ("hover".equals(kind) || "pointer".equals(kind)) {
            screenStep(mc, files, request, paused);
        } else if ("click".equals(kind) || "type".equals(kind) || "config".equals(kind)) {
            screenStep(mc, files, request, paused);
        } else if ("screenshot".equals(kind)) {
            picture(mc, request, paused);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Answers at once without a Step: reads the current screen, writes the reader's output under
     * the request id, and returns the screen name plus its summary when a screen is open.
     */
    private void describe(Minecraft mc, InboxFiles files, MenuRequest request, boolean paused) {
        ScreenReader.Info info = ScreenReader.read(mc, mc.field_71462_r);
        ScreenReader.write(info, "id", request.getId());
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("screen", info.screenName());
        if (info.screen != null) {
            fields.putAll(ScreenReader.summary(info));
        }
        ChannelAnswer.markPaused(fields, paused);
        record("done", request, null, null, fields);
        MenuResult result = MenuResult.done(request);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            result.with(field.getKey(), field.getValue());
        }
        result.writeTo(files.getDirectory());
    }

    private void picture(final Minecraft mc, MenuRequest request, boolean paused) {
        // A non-joining Step is held while the screenshot is taken, so the channel reads as busy
        // and advance fails it after STEP_DEADLINE_MS.
        final Step s = new Step(request, false);
        step = s;
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("screen", screenName(mc.field_71462_r));
        ChannelAnswer.markPaused(fields, paused);
        record("started", request, null, null, fields);
        ScreenshotRequest picture = new ScreenshotRequest(
                request.getArgs().get(0), 0, System.currentTimeMillis(), request.getHide());
        screenshots.takeLocal(picture, new ScreenshotTaker.Taken() {
            @Override
            public void taken(boolean saved, String file, String detail) {
                // A late callback, after a timeout or once another step is running, is ignored so
                // the request is answered once.
                if (step != s) {
                    return;
                }
                if (file != null) {
                    fields.put("file", file);
                }
                // A failed save is answered failed, with the taker's detail as reason.
                finish(s, saved ? "done" : "failed", saved ? null : detail, fields);
            }
        });
    }

    private void screenStep(final Minecraft mc, final InboxFiles files,
            final MenuRequest request, boolean paused) {
        // The Step is set before takeAtMenu, which may call back at once or later; the started
        // record is logged only if this step is still running afterwards, so a step answered
        // synchronously logs no started.
        final Step s = new Step(request, false);
        step = s;
        screens.takeAtMenu(mc, request.getScreenOptions(), request.getId(),
                new ScreenSteps.Outcome() {
                    @Override
                    public void finish(String result, String reason, String screen,
                            String showing, Map<String, String> fields) {
                        if (step != s) {
                            return;
                        }
                        Map<String, String> out = new LinkedHashMap<String, String>();
                        out.put("screen", screen);
                        if (showing != null) {
                            out.put("showing", showing);
                        }
                        out.putAll(fields);
                        ChannelAnswer.markPaused(out, paused);
                        // A refusal clears the step by hand and writes a refused result, which
                        // finish would write as failed.
                        if ("refused".equals(result)) {
                            step = null;
                            refuse(files, request, reason, out.get("detail"), paused);
                            return;
                        }
                        // Any result other than done or refused is answered failed.
                        MenuChannel.this.finish(s, "done".equals(result) ? "done" : "failed", reason, out);
                    }
                });
        if (step == s) {
            Map<String, String> started = new LinkedHashMap<String, String>();
            ChannelAnswer.markPaused(started, paused);
            record("started", request, null, null, started);
        }
    }

    private void mods(final Minecraft mc, MenuRequest request) {
        // The ModListDriver opens the mod list and later calls back with the outcome; it is stored
        // on the Step before open so advance and onRenderTick can reach it from the start.
        final Step s = new Step(request, false);
        step = s;
        record("started", request, null, null, null);
        s.driver = new ModListDriver(request, screenshots, new ModListDriver.Done() {
            @Override
            public void finished(String result, String reason, Map<String, String> fields) {
                if (step == s) {
                    finish(s, result, reason, fields);
                }
            }
        });
        s.driver.open(mc);
    }

    /**
     * Runs at once: ConfirmScreens decides from the pause state, the screen's class hierarchy and
     * the first argument whether closing is refused; otherwise one escape key goes to the screen
     * and the screens before and after are reported.
     */
    private void close(Minecraft mc, InboxFiles files, MenuRequest request) {
        GuiScreen screen = mc.field_71462_r;
        // With no screen open an empty hierarchy is passed to ConfirmScreens.
        List<String> hierarchy = screen == null
                ? Collections.<String>emptyList()
                : ScreenReader.hierarchy(screen.getClass());
        String refusal = ConfirmScreens.closeRefusal(pause.isPaused(), hierarchy,
                request.getArgs().get(0));
        if (refusal != null) {
            refuse(files, request, refusal, pauseDetail(mc));
            return;
        }
        // The key route must be available; its failure is sent as detail.
        if (!ScreenClicker.available()) {
            refuse(files, request, "routeUnavailable",
                    String.valueOf(ScreenClicker.failure()));
            return;
        }
        String before = screenName(screen);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("screen", before);
        try {
            ScreenClicker.type(screen, (char) 0, ScreenClicker.KEY_ESCAPE);
        } catch (Exception failure) {
            fields.put("showing", screenName(mc.field_71462_r));
            String reason = failure.getClass().getSimpleName();
            record("failed", request, reason, null, fields);
            MenuResult.failed(request, reason)
                    .with("screen", before).with("showing", fields.get("showing"))
                    .writeTo(files.getDirectory());
            return;
        }
        // Read after the key, so it names the screen that replaced the closed one, or none.
        fields.put("showing", screenName(mc.field_71462_r));
        record("done", request, null, null, fields);
        MenuResult.done(request).with("screen", before).with("showing", fields.get("showing"))
                .writeTo(files.getDirectory());
    }

    /**
     * Validates the name and options, picks a free save folder, builds the world settings, then
     * sets a joining Step and starts the world; onJoinWorld or advance ends the step later.
     */
    private void create(Minecraft mc, InboxFiles files, MenuRequest request) {
        String name = request.getArgs().get(0);
        // The first argument is the world name; every argument after it is an option.
        WorldOptions options = WorldOptions.parse(
                request.getArgs().subList(1, request.getArgs().size()));
        // A non-null result names a block or biome the registries do not know and is sent as
        // detail.
        String unknown = options.checkRegistry(
                id -> Block.field_149771_c.func_148741_d(new ResourceLocation(id)),
                biome -> Biome.func_150568_d(biome) != null);
        if (unknown != null) {
            refuse(files, request, "badArguments", unknown);
            return;
        }
        // The folder is derived from the name; isFree tests it against existing directories under
        // saves, and a taken folder is refused as exists.
        String folder = SaveFolders.folderFor(name);
        File saves = new File(mc.field_71412_D, "saves");
        if (!SaveFolders.isFree(folder, f -> new File(saves, f).exists())) {
            refuse(files, request, "exists", null);
            return;
        }

        WorldType type = WorldType.func_77130_a(options.getType());
        GameType mode = GameType.func_77142_a(options.getMode());
        // Unknown type or mode names give null and are refused before any Step is set.
        if (type == null || mode == null) {
            refuse(files, request, "badArguments",
                    "unknownTypeOrMode");
            return;
        }
        // Without a seed option a random long is used.
        Long seed = options.seed();
        WorldSettings settings = new WorldSettings(seed != null
                ? seed.longValue() : new Random().nextLong(),
                mode, options.isStructures(), false, type);
        if (options.getFlat() != null) {
            settings.func_82750_a(options.getFlat());
        }
        if (options.isCheats()) {
            settings.func_77166_b();
        }
        if (options.isBonusChest()) {
            settings.func_77159_a();
        }
        // The Step is set before the world starts, so a join raised during the start call finds
        // it.
        step = new Step(request, true);
        step.folder = folder;
        record("started", request, null, folder, null);
        try {
            type.onGUICreateWorldPress();
            mc.func_71371_a(folder, name, settings);
        } catch (StartupQuery.AbortedException e) {
            finish(step, "failed", "loadAborted", null);
        }
    }

    /**
     * Finds the folder in the save list and refuses missing or unreadable saves and those
     * func_186356_m flags (newerVersion); then it holds a joining Step, arms the question watcher
     * and asks FMLClientHandler to load the world.
     */
    private void open(Minecraft mc, InboxFiles files, MenuRequest request) {
        final String folder = request.getArgs().get(0);
        WorldSummary summary = null;
        try {
            if (mc.func_71359_d().func_90033_f(folder)) {
                for (Object candidate : mc.func_71359_d().func_75799_b()) {
                    WorldSummary world = (WorldSummary) candidate;
                    if (folder.equals(world.func_75786_a())) {
                        summary = world;
                        break;
                    }
                }
            }
        } catch (Exception unreadable) {
            summary = null;
        }
        if (summary == null) {
            refuse(files, request, "notFound", null);
            return;
        }
        if (summary.func_186356_m()) {
            refuse(files, request, "newerVersion", null);
            return;
        }
        final Step s = new Step(request, true);
        step = s;
        s.folder = folder;
        record("started", request, null, folder, null);
        // Armed before the load begins so a question opened during it is seen.
        questions.arm(request, new QuestionWatch.Owner() {
            // Either callback fails the step; one arriving after the step has moved on is ignored.
            @Override
            public void reported(String kind, String text) {
                if (step == s) {
                    Map<String, String> fields = new LinkedHashMap<String, String>();
                    fields.put("question", kind);
                    fields.put("text", text);
                    finish(s, "failed", "question", fields);
                }
            }

            @Override
            public void cancelled(String kind) {
                if (step == s) {
                    Map<String, String> fields = new LinkedHashMap<String, String>();
                    fields.put("question", kind);
                    finish(s, "failed", "cancelled", fields);
                }
            }
        });
        FMLClientHandler.instance().tryLoadExistingWorld(
                new GuiWorldSelection(new GuiMainMenu()), summary);
    }

    /**
     * Parses host and port, resolves every address and refuses unless LocalAddresses judges them
     * all local, then opens a connecting screen and registers a new ServerData that onJoinWorld
     * later matches by reference.
     */
    private void connect(Minecraft mc, InboxFiles files, MenuRequest request) {
        final String[] hostPort = splitHostPort(request.getArgs().get(0));
        if (hostPort == null) {
            refuse(files, request, "badArguments", null);
            return;
        }
        // Every resolved address must be local, not just the first.
        final List<InetAddress> addresses;
        try {
            addresses = Arrays.asList(InetAddress.getAllByName(hostPort[0]));
        } catch (UnknownHostException | SecurityException e) {
            refuse(files, request, "unknownHost", null);
            return;
        }
        if (!LocalAddresses.allLocal(addresses)) {
            refuse(files, request, "notLocal", null);
            return;
        }
        // This parse cannot fail: splitHostPort has already parsed and range-checked the port.
        final int port = Integer.parseInt(hostPort[1]);
        // The connection goes to an address that passed the local check instead of resolving the
        // name again.
        final String literal = addresses.get(0).getHostAddress();
        step = new Step(request, true);
        record("started", request, null, null, null);
        // Connect by the resolved literal; the ServerData keeps the name as given.
        mc.func_147108_a(new GuiConnecting(new GuiMultiplayer(new GuiMainMenu()), mc, literal, port));
        // An IPv6 literal needs its brackets in the server address.
        String shown = literal.indexOf(':') >= 0 ? "[" + literal + "]" : literal;
        step.server = new ServerData(hostPort[0], shown + ":" + port, false);
        // The same object stays in step.server for the identity check in onJoinWorld.
        mc.func_71351_a(step.server);
    }

    /**
     * Host and port out of one raw string, or null if it names none. A plain split
     * at the only colon would cut the address of every IPv6 server in half.
     */
    static String[] splitHostPort(String address) {
        // Traced cases: "[::1]:25566" gives ::1 and 25566; "localhost" gives localhost and 25565;
        // "::1", "[::1", "[::1]x", "a:", ":80" and "a:x" give null.
        String host;
        String port = String.valueOf(DEFAULT_PORT);
        if (address.startsWith("[")) {
            int end = address.indexOf(']');
            if (end < 0) {
                return null;
            }
            host = address.substring(1, end);
            String rest = address.substring(end + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) {
                    return null;
                }
                port = rest.substring(1);
            }
        } else {
            int colon = address.indexOf(':');
            if (colon < 0) {
                host = address;
            } else if (address.indexOf(':', colon + 1) >= 0) {
                // More than one colon and no brackets is an IPv6 literal given
                // without its port: the split would cut it in half.
                return null;
            } else {
                host = address.substring(0, colon);
                port = address.substring(colon + 1);
            }
        }
        if (host.isEmpty() || port.isEmpty()) {
            return null;
        }
        int number;
        try {
            number = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return null;
        }
        // Out-of-range ports such as 0 or 70000 are rejected; the number is returned as text
        // without leading zeros, so "a:080" gives 80.
        if (number < 1 || number > 65535) {
            return null;
        }
        return new String[] {host, String.valueOf(number)};
    }

    /**
     * Finishes a joining step once the local player enters a world, checking it is
     * the world that was asked for.
     */
    @SubscribeEvent
    public void onJoinWorld(EntityJoinWorldEvent event) {
        // Only the local player's own join ends a step, and only a joining one; other entities and
        // other steps are ignored.
        Minecraft mc = Minecraft.func_71410_x();
        if (step == null || !step.joins || mc.field_71439_g == null
                || event.getEntity() != mc.field_71439_g) {
            return;
        }
        Step s = step;
        boolean expected;
        if (s.folder != null) {
            // A world step needs func_71401_C present and its func_71270_I equal to the folder.
            expected = mc.func_71401_C() != null && s.folder.equals(mc.func_71401_C().func_71270_I());
        } else {
            // A multiplayer join is matched by the server data it connected with.
            expected = mc.func_71401_C() == null && mc.func_147104_D() == s.server;
        }
        // A join anywhere else still ends the step, failed as joinedElsewhere.
        finish(s, expected ? "done" : "failed",
                expected ? null : "joinedElsewhere", null);
    }

    /**
     * Called each client tick while a Step is set. The driver runs first and may finish the step
     * itself; then a joining step ends on a disconnect screen, on LOAD_ABORT_TICKS counted ticks
     * at a menu with no world, or past its budget, while other steps end only on STEP_DEADLINE_MS.
     */
    private void advance(Minecraft mc) {
        Step s = step;
        long elapsed = System.currentTimeMillis() - s.startedAtMillis;
        if (s.driver != null) {
            s.driver.tick(mc);
            if (step != s) {
                return;
            }
        }
        if (s.joins) {
            // A loading integrated server gets extra time.
            boolean worldLoading = s.folder != null && mc.func_71401_C() != null;
            // Connect: 60000 ms; a world step with func_71401_C present: 60000 + 240000 = 300000
            // ms; a create or open whose server is not present yet gets 60000.
            long budget = STEP_DEADLINE_MS
                    + (worldLoading ? WORLD_LOAD_EXTRA_MS : 0L);
            // A disconnect screen is checked first and reports its title, message and time waited.
            if (mc.field_71462_r instanceof GuiDisconnected) {
                GuiDisconnected screen = (GuiDisconnected) mc.field_71462_r;
                finish(s, "failed", s.folder == null
                        ? "connectFailed"
                        : "loadFailed",
                        disconnectFields(readText(screen, true), readText(screen, false), elapsed));
            } else if (mc.field_71441_e == null && MenuChannel.isAtMenu(mc)
                    && ++s.idleTicks >= LOAD_ABORT_TICKS) {
                // Ends on the 40th counted tick at a menu; the reason names connect or load by
                // whether a folder is set.
                finish(s, "failed", s.folder == null
                        ? "connectAborted"
                        : "loadAborted", null);
            } else if (elapsed > budget) {
                finish(s, "failed", REASON_TIMEOUT, null);
            }
        } else if (elapsed > STEP_DEADLINE_MS) {
            // The driver is ended rather than finished here, so the timeout answer comes through
            // its own callback.
            if (s.driver != null) {
                s.driver.end(mc, REASON_TIMEOUT);
            } else {
                finish(s, "failed", REASON_TIMEOUT, null);
            }
        }
    }

    /** The title and message a disconnect screen shows, plus the time waited. */
    static Map<String, String> disconnectFields(String title, String message, long waitedMs) {
        // Null or empty texts are left out; waitedMs is always present, so a null title, the
        // message "Timed out" and 1500 ms give disconnectMessage and waitedMs=1500.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (title != null && !title.isEmpty()) {
            fields.put("disconnectTitle", title);
        }
        if (message != null && !message.isEmpty()) {
            fields.put("disconnectMessage", message);
        }
        fields.put("waitedMs", Long.toString(waitedMs));
        return fields;
    }

    /**
     * Resolves both reflected fields once under the class lock, then reads the one asked for; a
     * text component goes through func_150260_c, a plain string is returned as is, and any other
     * value or read failure gives null.
     */
    private static String readText(GuiDisconnected screen, boolean title) {
        synchronized (MenuChannel.class) {
            if (!disconnectFieldsResolved) {
                disconnectFieldsResolved = true;
                disconnectTitle = findField(DISCONNECT_TITLE);
                disconnectMessage = findField(DISCONNECT_MESSAGE);
            }
        }
        Field field = title ? disconnectTitle : disconnectMessage;
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(screen);
            if (value instanceof ITextComponent) {
                return ((ITextComponent) value).func_150260_c();
            }
            return value instanceof String ? (String) value : null;
        } catch (IllegalAccessException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * A field that cannot be found gives null instead of an exception.
     */
    private static Field findField(String srgName) {
        try {
            return ObfuscationReflectionHelper.findField(GuiDisconnected.class, srgName);
        } catch (RuntimeException notFound) {
            return null;
        }
    }

    /**
     * Clears step first so late callbacks see it gone, disarms the watcher for joining steps, logs
     * the result and writes the answer with folder and any fields to directory(); done stays done,
     * any other result is written as failed with the reason.
     */
    private void finish(Step s, String result, String reason, Map<String, String> fields) {
        step = null;
        if (s.joins) {
            questions.disarm();
        }
        record(result, s.request, reason, s.folder, fields);
        MenuResult answer = "done".equals(result)
                ? MenuResult.done(s.request) : MenuResult.failed(s.request, reason);
        answer.with("folder", s.folder);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                answer.with(field.getKey(), field.getValue());
            }
        }
        answer.writeTo(directory());
    }

    private void refuse(InboxFiles files, MenuRequest request, String reason) {
        refuse(files, request, reason, null);
    }

    private void refuse(InboxFiles files, MenuRequest request, String reason, String detail) {
        refuse(files, request, reason, detail, false);
    }

    /**
     * Logs a refused record and writes the refused result into the inbox; paused is added to both
     * only when true.
     */
    private void refuse(InboxFiles files, MenuRequest request, String reason, String detail,
            boolean paused) {
        LogRecord record = LogRecord.of(EventType.MENU_STEP)
                .add("side", "CLIENT")
                .add("action", "refused")
                .add("id", request.getId())
                .add("step", request.getStep())
                .add("request", request.getLine())
                .add("reason", reason)
                .add("detail", detail);
        if (paused) {
            record.add("paused", "true");
        }
        ToolkitLog.write(record);
        refusedResult(request, reason, detail, paused).writeTo(files.getDirectory());
    }

    /**
     * The answer for a refused step. Carries paused when the request was
     * evaluated against a paused world.
     */
    static MenuResult refusedResult(MenuRequest request, String reason, String detail, boolean paused) {
        // Built here so every refusal carries its detail.
        MenuResult result = MenuResult.refused(request, reason).with("detail", detail);
        return paused ? result.with("paused", "true") : result;
    }

    /**
     * Every step record goes through here with side CLIENT; extra fields follow the fixed keys in
     * map order.
     */
    private static void record(String action, MenuRequest request, String reason,
            String folder, Map<String, String> fields) {
        LogRecord record = LogRecord.of(EventType.MENU_STEP)
                .add("side", "CLIENT")
                .add("action", action)
                .add("id", request.getId())
                .add("step", request.getStep())
                .add("request", request.getLine())
                .add("reason", reason)
                .add("folder", folder);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                record.add(field.getKey(), field.getValue());
            }
        }
        ToolkitLog.write(record);
    }

    private static String screenName(GuiScreen screen) {
        // "none" stands for no open screen in every answer and record.
        return screen == null ? "none" : screen.getClass().getName();
    }

    /**
     * Writes to status.json.tmp and then moves it over status.json, so the file appears only once
     * its content is complete; a failure is logged and the channel keeps running without the file.
     */
    private void writeStatus(File directory) {
        JsonObject status = new JsonObject();
        status.addProperty("schemaVersion", Integer.valueOf(1));
        status.addProperty("listening", Boolean.TRUE);
        status.addProperty("startedAtMillis", Long.valueOf(startedAtMillis));
        File target = new File(directory, "status.json");
        File temporary = new File(directory, "status.json.tmp");
        try {
            Files.write(temporary.toPath(),
                    new GsonBuilder().setPrettyPrinting().create().toJson(status).getBytes(UTF8));
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            ToolkitLog.error("Client request channel status could not be written", e.toString());
        }
    }
}
