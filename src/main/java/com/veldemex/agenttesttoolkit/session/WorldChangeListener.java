package com.veldemex.agenttesttoolkit.session;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.DiagnosticSession;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;
import com.veldemex.agenttesttoolkit.world.WorldIdentity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Tracks which world the server is running.
 *
 * <p>The world is identified by the server's save folder and the
 * overworld seed, taken when the server-side overworld loads.
 */
public final class WorldChangeListener {

    /**
     * Highest priority, so the session stop and the current world key are settled before handlers
     * at lower priority see this load.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onWorldLoad(WorldEvent.Load event) {
        World world = event.getWorld();
        // Only the server-side overworld (dimension 0) identifies the world; loads of other
        // dimensions are ignored.
        if (world == null || world.field_72995_K
            || world.field_73011_w.getDimension() != 0) {
            return;
        }
        MinecraftServer server = world.func_73046_m();
        if (server == null) {
            return;
        }
        loaded(
                new WorldIdentity(server.func_71270_I(), world.func_72905_C()),
                RecordContext.snapshot(world));
    }

    /**
     * Records a newly loaded world. An active session whose world this
     * does not match is stopped; the live world key follows the load
     * whether or not a session is running.
     */
    static void loaded(WorldIdentity identity, RecordContext.Snapshot context) {
        DiagnosticSession session = ToolkitState.getActiveSession();
        // Null when there is no session or its world key is null, FALSE when the session was
        // stopped for a different world, TRUE when it is the same world.
        Boolean sameWorld = null;
        if (session != null) {
            if (identity.endsSessionFrom(session.getWorldKey())) {
                SessionManager.stop(context, "worldChanged");
                sameWorld = Boolean.FALSE;
            } else if (session.getWorldKey() != null) {
                sameWorld = Boolean.TRUE;
            }
        }
        // Set after the stop, so the stop runs while the previous world key is still current.
        ToolkitState.setCurrentWorldKey(identity.key());
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.WORLD), context);
        SessionStamp.apply(record);
        record.add("folder", identity.getFolder());
        record.add("seed", identity.getSeed());
        // Only reported when there is a session with a known world to compare against.
        if (sameWorld != null) {
            record.add("sameAsSession", sameWorld.booleanValue());
        }
        ToolkitLog.write(record);
    }
}
