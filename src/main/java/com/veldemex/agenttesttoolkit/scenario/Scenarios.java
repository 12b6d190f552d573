package com.veldemex.agenttesttoolkit.scenario;

import com.veldemex.agenttesttoolkit.bundle.BundleDefinition;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.DiagnosticSession;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * The scenario seam: persisted checkpoints and the lock they enforce.
 *
 * <p>The checkpoint lives in the save the scenario spans and every use of it
 * is logged. Loads are observed, never acted on.
 */
public final class Scenarios {

    /** Message key for a scenario mismatch. */
    public static final String KEY_MISMATCH = "devtool.scenario.mismatch";

    /**
     * The overworld loaded. Records whether a checkpoint waits here.
     */
    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        World world = event.getWorld();

        // Only dimension 0 is observed. It is the world every other method here obtains the
        // checkpoint from.
        if (world == null || world.field_72995_K || world.field_73011_w.getDimension() != 0) {
            return;
        }

        // If the save has no record, this registers an empty holder.
        ScenarioStorage storage = ScenarioStorage.get(world);

        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SCENARIO),
                RecordContext.snapshot(world));
        record.add("action", "load");

        // Corrupt is tested first because getCheckpoint also returns null for a corrupt record.
        // Swapping the order would log it as absent.
        if (storage.isCorrupt()) {
            record.add("state", "corrupt");
            record.add("reason", storage.getCorruptReason());
            // A corrupt checkpoint enforces nothing: it reads as absent.
            record.add("enforced", false);
        } else if (storage.getCheckpoint() == null) {
            record.add("state", "absent");
        } else {
            record.add("state", "present");
            describe(record, storage.getCheckpoint());
            record.add("enforced", true);
        }

        // Load only logs. Nothing is refused or restored here.
        ToolkitLog.write(record);
    }

    /** The lock's verdict on a bundle about to run. */
    public static final class Decision {

        /** The live checkpoint. */
        public final ScenarioCheckpoint checkpoint;

        /** The reason the run was refused, or null when it may proceed. */
        public final String refusal;

        Decision(ScenarioCheckpoint checkpoint, String refusal) {
            this.checkpoint = checkpoint;
            this.refusal = refusal;
        }

        /** Whether the offered bundle is refused. */
        public boolean isRefused() {
            return refusal != null;
        }
    }

    /**
     * Whether the bundle about to start may run here, read from the save's
     * checkpoint. Stops nothing and logs nothing; null when no checkpoint is
     * held.
     */
    public static Decision decide(MinecraftServer server,
                                  BundleDefinition bundle) {
        // A corrupt record yields null here, so it locks nothing.
        ScenarioCheckpoint checkpoint =
                ScenarioStorage.get(server.func_71218_a(0)).getCheckpoint();

        // A null result means no lock applies. Callers must check for it before using a Decision.
        if (checkpoint == null) {
            return null;
        }

        // The name is compared before the hash, so the refusal names the first mismatch.
        return new Decision(checkpoint, checkpoint.refusalFor(bundle.getName(), bundle.getHash()));
    }

    /**
     * Logs the lock's verdict: whether the run resumed the scenario or was
     * refused, with the expected and offered bundles.
     */
    public static void record(Decision decision, BundleDefinition bundle,
                              int restoredFixtures, RecordContext.Snapshot context) {
        // This expects a Decision from decide. Its checkpoint is never null there.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SCENARIO), context);
        SessionStamp.apply(record);
        record.add("action", decision.isRefused() ? "refuse" : "resume");
        record.add("scenarioId", decision.checkpoint.getScenarioId());
        record.add("expectedBundle", decision.checkpoint.getNextBundle());
        record.add("expectedHash", decision.checkpoint.getNextHash());
        record.add("offeredBundle", bundle.getName());
        record.add("offeredHash", bundle.getHash());

        // Refusals log a reason and resumes log a fixture count, never both.
        if (decision.isRefused()) {
            record.add("reason", decision.refusal);
        } else {
            record.add("restoredFixtures", restoredFixtures);
        }

        ToolkitLog.write(record);
    }

    /** A hash long enough to identify, short enough to read in a message. */
    public static String abbrev(String hash) {
        // A 64-character hash gives its first 12 characters. A shorter hash is returned whole, and
        // null gives "".
        return hash == null ? "" : hash.substring(0, Math.min(12, hash.length()));
    }

    /**
     * Writes the current session's decisions to the save.
     *
     * @param server         the running server
     * @param scenarioId     the scenario label
     * @param next           the bundle that comes next
     * @param expectFatalStop whether the expected outcome is a fatal stop
     * @param context        dimension/position context for the checkpoint record
     * @return the checkpoint now held
     */
    public static ScenarioCheckpoint checkpoint(MinecraftServer server,
                                                String scenarioId, BundleDefinition next,
                                                boolean expectFatalStop,
                                                RecordContext.Snapshot context) {
        DiagnosticSession session = ToolkitState.getActiveSession();
        OperatorBinding operator = ToolkitState.getOperator();

        List<ScenarioCheckpoint.Fixture> fixtures = new ArrayList<ScenarioCheckpoint.Fixture>();

        // Each entry maps handle to uuid. The uuid is what looks up the fixture's place.
        for (Map.Entry<String, String> entry : ToolkitState.getFixtures().entrySet()) {
            ToolkitState.FixturePlace place = ToolkitState.getFixturePlace(entry.getValue());

            // An unknown place is saved as dimension 0 at 0,0,0. After loading, that cannot be
            // told apart from a fixture that really stood there.
            fixtures.add(new ScenarioCheckpoint.Fixture(entry.getKey(), entry.getValue(),
                    place == null ? 0 : place.dimension,
                    place == null ? 0 : place.x,
                    place == null ? 0 : place.y,
                    place == null ? 0 : place.z));
        }

        // This throws if scenarioId or next's name or hash is null or empty. It happens before
        // anything is stored or logged.
        ScenarioCheckpoint checkpoint = new ScenarioCheckpoint(
                scenarioId,
                session == null ? null : session.getName(),
                next.getName(),
                next.getHash(),
                operator == null ? null : operator.getUuid().toString(),
                operator == null ? null : operator.getName(),
                expectFatalStop,
                RecordContext.worldTick(server.func_71218_a(0)),
                fixtures);

        // This replaces any earlier checkpoint, including an unreadable record.
        ScenarioStorage.get(server.func_71218_a(0)).setCheckpoint(checkpoint);

        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SCENARIO), context);
        SessionStamp.apply(record);
        record.add("action", "checkpoint");
        describe(record, checkpoint);
        ToolkitLog.write(record);

        return checkpoint;
    }

    /**
     * Clears the stored checkpoint, a corrupt one too.
     *
     * @return the checkpoint that was held, or null when none was
     */
    public static ScenarioCheckpoint clear(MinecraftServer server,
                                           String scenarioId, String action,
                                           RecordContext.Snapshot context) {
        ScenarioStorage storage = ScenarioStorage.get(server.func_71218_a(0));
        ScenarioCheckpoint previous = storage.getCheckpoint();

        // When there is no checkpoint and no corruption, nothing is written or logged. A corrupt
        // record must pass this test, since getCheckpoint hides it as null.
        if (previous == null && !storage.isCorrupt()) {
            return null;
        }

        // Storing null clears the corrupt flag and marks the holder dirty. The next save then
        // writes the record as absent.
        storage.setCheckpoint(null);

        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SCENARIO), context);
        SessionStamp.apply(record);
        record.add("action", action);
        // A corrupt record has no readable id, so the caller's scenarioId is logged instead.
        record.add("scenarioId", previous == null ? scenarioId : previous.getScenarioId());

        if (previous != null) {
            record.add("expectedBundle", previous.getNextBundle());
        }

        ToolkitLog.write(record);

        // This is null also when the cleared record was corrupt.
        return previous;
    }

    /** The checkpoint currently held, for reporting. */
    public static ScenarioCheckpoint current(MinecraftServer server) {
        return ScenarioStorage.get(server.func_71218_a(0)).getCheckpoint();
    }

    /** Whether the stored record exists but could not be read. */
    public static boolean isCorrupt(MinecraftServer server) {
        return ScenarioStorage.get(server.func_71218_a(0)).isCorrupt();
    }

    /**
     * Load and checkpoint share these fields. Fixtures are logged as a count only.
     */
    static void describe(LogRecord record, ScenarioCheckpoint checkpoint) {
        record.add("scenarioId", checkpoint.getScenarioId());
        record.add("session", checkpoint.getSession());
        record.add("expectedBundle", checkpoint.getNextBundle());
        record.add("expectedHash", checkpoint.getNextHash());
        record.add("operator", checkpoint.getOperatorName());
        record.add("operatorUuid", checkpoint.getOperatorUuid());
        record.add("expectedStop", checkpoint.isExpectFatalStop() ? "fatal" : "clean");
        record.add("createdTick", checkpoint.getCreatedTick());
        record.add("fixtures", checkpoint.getFixtures().size());
    }
}
