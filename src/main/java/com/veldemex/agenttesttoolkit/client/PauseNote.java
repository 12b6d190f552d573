/*
 * Mirrors the world's pause state into a paused.json note in the inbox, checked once per client
 * tick. Each tick it samples whether the world counts as paused and which screen class is open. It
 * feeds both to a PauseState and then writes, deletes or leaves the note according to the Change
 * returned. The last seen world is kept across ticks, so the first tick or a newly loaded world
 * resets the state and deletes any leftover note before sampling.
 */
package com.veldemex.agenttesttoolkit.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inbox.InboxFiles;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Keeps the pause note in the inbox in step with the integrated world's pause state. */
public final class PauseNote {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final PauseState state = new PauseState();
    private boolean started;
    private WorldClient world;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires at both START and END, so filtering to END handles each tick
        // exactly once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // On the first tick, or when a different world is loaded, any old note is stale.
        if (!started || (mc.field_71441_e != null && mc.field_71441_e != world)) {
            started = true;
            // Clearing the state means the next paused observation reports WRITE, so a fresh note
            // is written for the new world.
            state.update(false, null);
            remove();
        }
        // Stored after the comparison, so unloading to a null world does not reset anything, but
        // loading any world afterwards does.
        world = mc.field_71441_e;
        // A tick counts as paused only while a world is loaded and both client checks pass.
        boolean paused = mc.field_71441_e != null && mc.func_71356_B() && mc.func_147113_T();
        String screen = mc.field_71462_r == null ? null : mc.field_71462_r.getClass().getName();
        PauseState.Change change = state.update(paused, screen);
        if (change == PauseState.Change.REMOVE) {
            remove();
            return;
        }
        // NONE means the note on disk already matches the state.
        if (change != PauseState.Change.WRITE) {
            return;
        }
        File directory = InboxFiles.inboxDirectory(ToolkitConfigLoader.getConfigDirectory());
        if (directory == null || !directory.isDirectory()) {
            // Only writes into an inbox that already exists.
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("paused", true);
        root.addProperty("screen", screen);
        root.addProperty("sinceMillis", System.currentTimeMillis());
        // Safe to read the world here because WRITE needs paused to be true, which needs a loaded
        // world.
        root.addProperty("worldTick", mc.field_71441_e.func_82737_E());
        byte[] json = new GsonBuilder().setPrettyPrinting().create().toJson(root).getBytes(UTF8);
        // The state already records this pause, so a failed write is not retried until the screen
        // changes or the pause ends.
        if (!InboxFiles.writeAtomically(new File(directory, "paused.json"), json)) {
            ToolkitLog.error("Pause note could not be written", directory.getPath());
        }
    }

    /** Whether this client last observed the integrated world paused. */
    public boolean isPaused() {
        return state.isPaused();
    }

    /**
     * Errors are logged rather than thrown so the tick continues, and deleteIfExists makes an
     * absent note a no-op.
     */
    private static void remove() {
        File directory = InboxFiles.inboxDirectory(ToolkitConfigLoader.getConfigDirectory());
        if (directory == null) {
            return;
        }
        try {
            Files.deleteIfExists(new File(directory, "paused.json").toPath());
        } catch (IOException | RuntimeException ex) {
            ToolkitLog.error("Pause note could not be removed", String.valueOf(ex));
        }
    }
}
