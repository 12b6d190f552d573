/*
 * Unit tests of BundleScheduler that run without a game. Each test builds a BundleExecution from
 * inline JSON and gives it a fake CommandDispatcher (Steps) and a fake WaitCondition (Ticks). It
 * then calls scheduler.tick by hand and checks the dispatched commands, the execution's state and
 * the ToolkitLog records caught by a listener. Steps.onDispatch lets a test act from inside a step
 * the way a command would, for example by arming a wait or starting a nested run. The listener is
 * added before and removed after each test, so one test's records stay out of the next.
 */
package com.veldemex.agenttesttoolkit.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.results.BundleResultCollector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BundleSchedulerTest {

    /**
     * One random operator id for all runs; runningFor and operatorDied look runs up by it.
     */
    private static final UUID DEV = UUID.randomUUID();

    private final BundleScheduler scheduler = new BundleScheduler();
    private final List<LogRecord> records = new ArrayList<LogRecord>();
    private final ToolkitLog.RecordListener listener = records::add;
    /**
     * One entry per finished run, holding the discarded flag passed to its completion listener, in
     * the order runs end.
     */
    private final List<Boolean> completions = new ArrayList<Boolean>();

    @BeforeEach
    void listen() {
        ToolkitLog.addRecordListener(listener);
    }

    @AfterEach
    void stopListening() {
        ToolkitLog.removeRecordListener(listener);
    }

    /** Runs every command line; {@code available}: whether its sender is there. */
    private final class Steps implements CommandDispatcher {
        final List<String> dispatched = new ArrayList<String>();
        boolean available = true;
        Consumer<String> onDispatch = command -> { };

        public CommandOutcome dispatch(String command) {
            // Throwing here turns any use of the one-argument form into a test failure.
            throw new AssertionError("the engine passes the step's tolerated keys");
        }

        /**
         * Every command succeeds and is recorded in order; onDispatch runs after the command is
         * recorded.
         */
        public CommandOutcome dispatch(String command, Collection<String> extraTolerated) {
            dispatched.add(command);
            onDispatch.accept(command);
            return CommandOutcome.success();
        }

        /**
         * Setting this false makes a run lose its sender before it executes any step, as the
         * second scenario checks.
         */
        public boolean isSenderAvailable() {
            return available;
        }
    }

    /** A wait that is satisfied once {@code after} ticks have elapsed (never when negative). */
    private static final class Ticks implements WaitCondition {
        final List<Integer> polled = new ArrayList<Integer>();
        final int after;
        int ended;

        Ticks(int after) {
            this.after = after;
        }

        public Poll poll(int elapsedTicks) {
            polled.add(elapsedTicks);
            // A negative after is never satisfied; after 2 is pending at elapsed 1 and satisfied
            // at elapsed 2.
            return after >= 0 && elapsedTicks >= after ? Poll.satisfied() : Poll.pending();
        }

        public String kind() {
            return "ticks";
        }

        /**
         * Counts calls so a test can check that the engine ends a wait exactly once.
         */
        public void ended() {
            ended++;
        }

        public void describe(LogRecord record) {
            record.add("after", after);
        }

        /**
         * Adds the marker the timeout test looks for on the AWAIT record; the boolean is read back
         * as the text true.
         */
        public void describeTimeout(LogRecord record) {
            record.add("timeoutNoted", true);
        }
    }

    private BundleExecution start(String json, Steps steps) {
        BundleDefinition definition = BundleDefinition.parse("smoke", json.getBytes(StandardCharsets.UTF_8));
        // Every run shares DEV, the given Steps, a supplier of Snapshot.NONE so records carry no
        // world fields, and a new result collector.
        BundleExecution execution = new BundleExecution(definition, new RunOrigin("Dev", RunOrigin.CHAT, 4), DEV,
                steps, () -> RecordContext.Snapshot.NONE, new BundleResultCollector(null), null);
        execution.addCompletionListener((ended, discarded) -> completions.add(discarded));
        scheduler.start(execution);
        return execution;
    }

    private List<LogRecord> of(String type) {
        List<LogRecord> found = new ArrayList<LogRecord>();
        for (LogRecord record : records) {
            if (record.getEventType().name().equals(type)) {
                found.add(record);
            }
        }
        return found;
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            scheduler.tick();
        }
    }

    @Test
    void waitsTimeOutAsFailuresAndASecondWaitIsRefused() {
        Steps steps = new Steps();
        Ticks never = new Ticks(-1);
        steps.onDispatch = command -> {
            // A wait with a limit of 2 ticks is armed from inside the step; a second await while
            // it is armed must throw IllegalStateException.
            scheduler.getCurrentExecution().await(never, 2);
            assertThrows(IllegalStateException.class, () -> scheduler.getCurrentExecution().await(new Ticks(0), 9));
        };
        BundleExecution run = start("{\"steps\": [\"await\"]}", steps);
        // Three ticks poll the wait only at elapsed 1 and 2. Reaching the limit of 2 unsatisfied
        // times it out, which counts as one failure while the bundle still ends as completed.
        tick(3);

        assertTrue(run.isFinished());
        assertEquals(Arrays.asList(1, 2), never.polled);
        assertEquals(1, run.getFailed());
        LogRecord await = of("AWAIT").get(0);
        assertEquals(BundleRecorder.TIMED_OUT, await.getFields().get("outcome"));
        assertEquals("true", await.getFields().get("timeoutNoted"));
        assertEquals("completed", of("BUNDLE_END").get(0).getFields().get("reason"));
    }

    @Test
    void runStopsWhenItsPlayerDiesItsSenderIsGoneOrTheServerStops() {
        Steps steps = new Steps();
        Ticks never = new Ticks(-1);
        // Every dispatch arms a 100-tick wait that is never satisfied, so the first run is still
        // waiting when the operator dies.
        steps.onDispatch = command -> scheduler.getCurrentExecution().await(never, 100);
        BundleExecution died = start("{\"steps\": [\"await\", \"say never\"]}", steps);
        tick(2);
        assertSame(died, scheduler.runningFor(DEV));
        // operatorDied stops the run at once: the wait's ended hook runs once, its AWAIT record
        // says stopped, and DEV no longer maps to a run.
        scheduler.operatorDied(DEV);
        assertTrue(died.isStoppedEarly());
        assertEquals(BundleExecution.OPERATOR_DIED, died.getStopReason());
        assertEquals(1, never.ended);
        assertEquals("stopped", of("AWAIT").get(0).getFields().get("outcome"));
        assertNull(scheduler.runningFor(DEV));

        Steps gone = new Steps();
        gone.available = false;
        // With the sender gone, the run executes nothing on its first tick.
        BundleExecution lost = start("{\"steps\": [\"say hi\"]}", gone);
        tick(1);
        assertTrue(lost.isSenderLost());
        assertEquals(0, lost.getExecuted());

        BundleExecution discarded = start("{\"steps\": [\"say hi\"]}", new Steps());
        // discardAll ends the run with SERVER_STOPPED; only this third run's BUNDLE_END carries
        // discardedOnServerStop, and only its completion flag is true.
        scheduler.discardAll();
        assertEquals(BundleExecution.SERVER_STOPPED, discarded.getStopReason());
        assertEquals("true", of("BUNDLE_END").get(2).getFields().get("discardedOnServerStop"));
        assertEquals(Arrays.asList(false, false, true), completions);
    }

    @Test
    void nestedRunHoldsItsParentAndInheritsItsQuiet() {
        Steps inner = new Steps();
        Steps outer = new Steps();
        List<BundleExecution> children = new ArrayList<BundleExecution>();
        outer.onDispatch = command -> {
            // Only the run step starts a child; the child shares DEV but has its own Steps, so its
            // commands are counted apart from the parent's.
            if (command.startsWith("run")) {
                BundleExecution child = new BundleExecution(BundleDefinition.parse("child",
                        "{\"steps\": [\"say a\", \"say b\"]}".getBytes(StandardCharsets.UTF_8)),
                        new RunOrigin("Dev", RunOrigin.NESTED, 4), DEV, inner, () -> RecordContext.Snapshot.NONE,
                        new BundleResultCollector(null), null);
                children.add(child);
                scheduler.start(child);
            }
        };
        // The parent is quiet, while the child is built without quiet and must inherit it.
        BundleExecution parent = start("{\"quiet\": true, \"steps\": [\"run child\", \"say after\"]}", outer);
        // After three ticks the child has run both of its steps while the parent has dispatched
        // only its first, so the parent waits for its child.
        tick(3);
        assertEquals(Arrays.asList("say a", "say b"), inner.dispatched);
        assertEquals(1, outer.dispatched.size());
        assertTrue(children.get(0).isFinished());
        assertTrue(children.get(0).isQuiet());
        // Two more ticks let the parent resume with say after and finish.
        tick(2);
        assertEquals(2, outer.dispatched.size());
        assertTrue(parent.isFinished());
    }
}
