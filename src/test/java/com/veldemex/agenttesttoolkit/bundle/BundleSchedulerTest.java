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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleSchedulerTest {

    private static final UUID DEV = UUID.randomUUID();

    private final BundleScheduler scheduler = new BundleScheduler();
    private final List<LogRecord> records = new ArrayList<LogRecord>();
    private final ToolkitLog.RecordListener listener = records::add;
    private final List<Boolean> completions = new ArrayList<Boolean>();

    @BeforeEach
    void listen() {
        ToolkitLog.addRecordListener(listener);
    }

    @AfterEach
    void stopListening() {
        ToolkitLog.removeRecordListener(listener);
    }

    /** Answers each command line by its first word; an operator named Dev is bound. */
    private final class Steps implements CommandDispatcher {
        final List<String> dispatched = new ArrayList<String>();
        final List<String> failures = new ArrayList<String>();
        boolean available = true;
        Consumer<String> onDispatch = command -> { };

        public CommandOutcome dispatch(String command) {
            throw new AssertionError("the engine passes the step's tolerated keys");
        }

        public CommandOutcome dispatch(String command, Collection<String> extraTolerated) {
            dispatched.add(command);
            onDispatch.accept(command);
            if (command.startsWith("fail")) {
                return extraTolerated.contains("my.key") ? CommandOutcome.tolerated(false, "my.key", "my.key")
                        : CommandOutcome.failure("my.key", "my.key: no");
            }
            if (command.startsWith("kill")) {
                return CommandOutcome.tolerated(true, "commands.generic.selector.notFound", "none");
            }
            return CommandOutcome.success();
        }

        public boolean isSenderAvailable() {
            return available;
        }

        public void report(String message, boolean failure) {
            failures.add(message);
        }

        public String resolve(String command) throws PlaceholderException {
            return Placeholders.substitute(command, new PlaceholderSource() {
                public String operatorName() {
                    return "Dev";
                }

                public String operatorUuid() {
                    return DEV.toString();
                }

                public String operatorSelector() {
                    return "@p[name=Dev]";
                }

                public String fixtureUuid(String handle) {
                    return null;
                }
            });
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
            return after >= 0 && elapsedTicks >= after ? Poll.satisfied() : Poll.pending();
        }

        public String kind() {
            return "ticks";
        }

        public void ended() {
            ended++;
        }

        public void describe(LogRecord report) {
            report.add("after", after);
        }

        public void describeTimeout(LogRecord report) {
            report.add("timeoutNoted", true);
        }
    }

    private BundleExecution start(String json, Steps steps, File results) {
        BundleDefinition definition = BundleDefinition.parse("smoke", json.getBytes(StandardCharsets.UTF_8));
        BundleExecution execution = new BundleExecution(definition, new RunOrigin("Dev", RunOrigin.CHAT, 4), DEV,
                steps, () -> RecordContext.Snapshot.NONE, new BundleResultCollector(results), null);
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
    void runDispatchesOneStepPerTickCountsOutcomesAndWritesTheResult(@TempDir File dir) throws Exception {
        Steps steps = new Steps();
        Ticks wait = new Ticks(2);
        List<BundleExecution> dispatching = new ArrayList<BundleExecution>();
        steps.onDispatch = command -> {
            dispatching.add(scheduler.getCurrentExecution());
            if (command.startsWith("await")) {
                scheduler.getCurrentExecution().await(wait, 5);
            }
        };
        BundleExecution run = start("{\"steps\": [\"say ok\", \"fail one\", \"kill @e[type=pig]\","
                + " {\"command\": \"fail two\", \"tolerate\": [\"my.key\"]}, \"tp ${operator.name}\","
                + " \"kill ${fixture.gate.uuid}\", \"await ticks\", \"say done\"]}", steps, dir);

        assertEquals("chat", of("BUNDLE_START").get(0).getFields().get("channel"));
        tick(1);
        assertEquals(1, steps.dispatched.size());
        tick(6);
        assertEquals(Arrays.asList("say ok", "fail one", "kill @e[type=pig]", "fail two", "tp Dev",
                "await ticks"), steps.dispatched);
        assertSame(run, dispatching.get(0));
        assertNull(scheduler.getCurrentExecution());
        tick(2);
        assertEquals(Arrays.asList(1, 2), wait.polled);
        assertEquals(1, wait.ended);
        assertEquals(6, steps.dispatched.size());
        tick(1);
        assertTrue(run.isFinished());
        tick(3);

        assertEquals(7, run.getExecuted());
        assertEquals(2, run.getFailed());
        assertEquals(1, run.getToleratedBuiltIn());
        assertEquals(1, run.getToleratedDeclared());
        assertEquals(8, run.getTotal());
        assertEquals(10, run.getDurationTicks());
        assertEquals("fail one", run.getFirstFailure());
        assertEquals("my.key: no", run.getFirstFailureDetail());
        assertEquals(2, steps.failures.size());
        assertEquals("devtool.placeholder.unbound", of("BUNDLE_STEP").get(1).getFields().get("key"));
        assertEquals(2, of("TOLERATED").size());
        assertEquals("satisfied", of("AWAIT").get(0).getFields().get("outcome"));
        assertEquals("6", of("AWAIT").get(0).getFields().get("step"));
        LogRecord end = of("BUNDLE_END").get(0);
        assertEquals("completed", end.getFields().get("reason"));
        assertEquals("false", end.getFields().get("stoppedEarly"));
        assertEquals(Collections.singletonList(false), completions);
        assertEquals("smoke-0.json", run.getResultFile());
        String file = new String(Files.readAllBytes(new File(dir, "smoke-0.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("\"executed\": \"7\""), file);
    }

    @Test
    void waitsTimeOutAsFailuresAndASecondWaitIsRefused() {
        Steps steps = new Steps();
        Ticks never = new Ticks(-1);
        steps.onDispatch = command -> {
            scheduler.getCurrentExecution().await(never, 2);
            assertThrows(IllegalStateException.class, () -> scheduler.getCurrentExecution().await(new Ticks(0), 9));
        };
        BundleExecution run = start("{\"steps\": [\"await\"]}", steps, null);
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
        steps.onDispatch = command -> scheduler.getCurrentExecution().await(never, 100);
        BundleExecution died = start("{\"steps\": [\"await\", \"say never\"]}", steps, null);
        tick(2);
        assertSame(died, scheduler.runningFor(DEV));
        scheduler.operatorDied(DEV);
        assertTrue(died.isStoppedEarly());
        assertEquals(BundleExecution.OPERATOR_DIED, died.getStopReason());
        assertEquals(1, never.ended);
        assertEquals("stopped", of("AWAIT").get(0).getFields().get("outcome"));
        assertNull(scheduler.runningFor(DEV));

        Steps gone = new Steps();
        gone.available = false;
        BundleExecution lost = start("{\"steps\": [\"say hi\"]}", gone, null);
        tick(1);
        assertTrue(lost.isSenderLost());
        assertEquals(0, lost.getExecuted());

        BundleExecution discarded = start("{\"steps\": [\"say hi\"]}", new Steps(), null);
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
            if (command.startsWith("run")) {
                BundleExecution child = new BundleExecution(BundleDefinition.parse("child",
                        "{\"steps\": [\"say a\", \"say b\"]}".getBytes(StandardCharsets.UTF_8)),
                        new RunOrigin("Dev", RunOrigin.NESTED, 4), DEV, inner, () -> RecordContext.Snapshot.NONE,
                        new BundleResultCollector(null), null);
                children.add(child);
                scheduler.start(child);
            }
        };
        BundleExecution parent = start("{\"quiet\": true, \"steps\": [\"run child\", \"say after\"]}", outer, null);
        tick(3);
        assertEquals(Arrays.asList("say a", "say b"), inner.dispatched);
        assertEquals(1, outer.dispatched.size());
        assertTrue(children.get(0).isFinished());
        assertTrue(children.get(0).isQuiet());
        tick(2);
        assertEquals(2, outer.dispatched.size());
        assertTrue(parent.isFinished());
    }
}
