/*
 * Holds the state of one bundle run as a small state machine that the scheduler advances once per
 * tick. next indexes the step to dispatch, wait holds a parked condition, child holds a nested run
 * that blocks this one, and stopReason and finished mark the end. Unresolved placeholders, command
 * exceptions, failed outcomes and failed, cancelled or timed-out waits all lead to stepFailed, so
 * counting and reporting stay in one place. finish runs at most once and is the only place that
 * removes the log tap, tells the sink and calls completion listeners. The WRITING thread-local and
 * the parent chain decide which runs' sinks take a record.
 */
package com.veldemex.agenttesttoolkit.bundle;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.CommandException;
import net.minecraft.server.MinecraftServer;

/**
 * One run of a bundle, driven by the {@link BundleScheduler}.
 *
 * <p>Each server tick the run does one thing: it dispatches its next step through its
 * {@link CommandDispatcher} (placeholders resolved first, inside its {@link QuietScope} frame and
 * {@link QuietListener}), or it polls the {@link WaitCondition} a step parked with {@link #await}. A step
 * that fails, or whose wait fails, is cancelled or times out, is counted and the run goes on; the run stops
 * early only when its sender is gone, its player dies or the server stops. Records go out through
 * {@link ToolkitLog} while the run's {@link ExecutionSink} is registered as a tap: {@code BUNDLE_START},
 * {@code BUNDLE_STEP} for each failed step, {@code TOLERATED}, {@code AWAIT}, {@code BUNDLE_END}. The sink
 * takes the records of this run and its nested runs, and those written outside any run; not another run's.
 */
public final class BundleExecution implements QuietScope.Run {

    /** The stop reason when the run's player died. */
    public static final String OPERATOR_DIED = "operatorDied";
    /** The stop reason when the run's sender can no longer run commands. */
    public static final String SENDER_LOST = "senderLost";
    /** The stop reason when the server stopped under the run. */
    public static final String SERVER_STOPPED = "serverStopped";
    /** The end reason of a run that ran every step. */
    public static final String COMPLETED = "completed";

    /** Told once when a run has ended. */
    public interface CompletionListener {
        /**
         * @param execution             the run that ended
         * @param discardedOnServerStop true when the server stopped under it
         */
        void completed(BundleExecution execution, boolean discardedOnServerStop);
    }

    private final BundleDefinition definition;
    private final RunOrigin origin;
    private final UUID player;
    private final CommandDispatcher dispatcher;
    private final ContextSource context;
    private final ExecutionSink sink;
    private final MinecraftServer server;
    private final List<CompletionListener> listeners = new ArrayList<CompletionListener>();

    /** The run writing records on this thread right now: its own, or those of the step it dispatches. */
    private static final ThreadLocal<BundleExecution> WRITING = new ThreadLocal<BundleExecution>();

    /**
     * Created once, so removeTap in finish receives the same object that addTap received in begin;
     * a new method reference there would be a different object.
     */
    private final ToolkitLog.Tap tap = this::take;

    private boolean quiet;
    /**
     * Set in begin; take walks these links upward to decide whether a record comes from this run
     * or one nested in it.
     */
    private BundleExecution parent;
    /**
     * Set by the nested run's own begin and cleared in advance once that run has finished; while
     * set, this run neither dispatches nor polls.
     */
    private BundleExecution child;

    /**
     * Moves past a step as soon as it is taken, even if its placeholders fail; lastDispatchedIndex
     * is what await attributes a wait to.
     */
    private int next;
    private int lastDispatchedIndex = -1;
    private String currentCommand;
    /**
     * True only while dispatcher.dispatch runs; stop reads it so it does not finish the run in the
     * middle of a step.
     */
    private boolean dispatching;
    private int ticks;
    private int executed;
    private int failed;
    private int toleratedBuiltIn;
    private int toleratedDeclared;
    private int suppressedLines;
    private String firstFailure;
    private String firstFailureDetail;

    /**
     * The wait fields belong together: waitStep and waitCommand copy the step that parked, because
     * next has already moved past it.
     */
    private WaitCondition wait;
    private int waitTimeout;
    private int waitElapsed;
    private int waitStep;
    private String waitCommand;

    private String stopReason;
    private boolean senderLost;
    private boolean finished;
    private String resultFile;

    /**
     * @param definition the bundle to run
     * @param origin     who asked for the run, and through which channel
     * @param player     the player the run belongs to, or {@code null} (console, command block)
     * @param dispatcher runs the steps and shows the run's lines
     * @param context    the context records are stamped with
     * @param sink       collects the run's records while it is live
     * @param server     the running server, for the quiet listener; may be {@code null}
     */
    public BundleExecution(BundleDefinition definition, RunOrigin origin, UUID player, CommandDispatcher dispatcher,
            ContextSource context, ExecutionSink sink, MinecraftServer server) {
        this.definition = definition;
        this.origin = origin;
        this.player = player;
        this.dispatcher = dispatcher;
        this.context = context;
        this.sink = sink;
        this.server = server;
    }

    /** Called by the scheduler when the run starts, with the run dispatching right now (its parent) or null. */
    void begin(BundleExecution parent) {
        // A nested run decides with its parent's quiet and its parent's origin channel rather than
        // its own; a top-level run uses its own origin's channel.
        quiet = QuietScope.decide(definition.getQuiet(), parent == null ? null : Boolean.valueOf(parent.quiet),
                parent == null ? origin.getChannel() : parent.origin.getChannel());
        this.parent = parent;
        // From here the parent's advance returns early every tick until this run has finished.
        if (parent != null) {
            parent.child = this;
        }
        // The tap is added before BUNDLE_START is written, so the sink receives the run's own
        // start record; the scheduler calls begin inside writing, so take attributes it to this
        // run.
        ToolkitLog.addTap(tap);
        LogRecord record = record(EventType.BUNDLE_START);
        record.add("total", getTotal());
        record.add("channel", origin.getChannel());
        record.add("caller", origin.getCaller());
        record.add("requestId", origin.getRequestId());
        record.add("quiet", quiet);
        if (parent != null) {
            record.add("parent", parent.getBundleName());
        }
        ToolkitLog.write(record);
    }

    /** One server tick: poll the parked wait, or dispatch the next step; held while a nested run is live. */
    void advance(BundleScheduler scheduler) {
        // A finished run can still be in the scheduler's list until its removeIf pass, so a late
        // call does nothing.
        if (finished) {
            return;
        }
        // Counted before any early return, so ticks held by a nested run or a wait count toward
        // durationTicks.
        ticks++;
        if (child != null) {
            if (!child.finished) {
                return;
            }
            // The parent comes before its nested run in the scheduler's list, so a nested run that
            // finishes in tick n is seen here in tick n+1, and the parent's next step goes out
            // then.
            child = null;
        }
        if (wait != null) {
            pollWait();
        } else if (next < getTotal()) {
            // The sender is checked before every dispatch; once it is gone the stop reason is set
            // and the check below finishes the run in this same tick.
            if (dispatcher.isSenderAvailable()) {
                dispatchStep(scheduler);
            } else {
                senderLost = true;
                stopReason = SENDER_LOST;
            }
        }
        // Ends on a stop, or when nothing is parked, nested or left. A three-step bundle without
        // waits dispatches in ticks 1, 2 and 3 and finishes in tick 3; had step 3 parked a wait or
        // started a nested run, it would stay live.
        if (stopReason != null || (wait == null && child == null && next >= getTotal())) {
            finish(false);
        }
    }

    private void dispatchStep(BundleScheduler scheduler) {
        // Taking the index first means a step whose placeholders fail is still passed over, and it
        // is not counted in executed.
        final int index = next++;
        final BundleDefinition.Step step = definition.getSteps().get(index);
        lastDispatchedIndex = index;
        final String command;
        try {
            command = dispatcher.resolve(step.getCommand());
        } catch (PlaceholderException unresolved) {
            stepFailed(index, step.getCommand(), unresolved.getKey(), unresolved.getMessage());
            return;
        }
        currentCommand = command;
        executed++;
        CommandOutcome outcome;
        // The previous value is saved because this dispatch may happen inside another run's step;
        // meanwhile a bundle started by this step sees this run as current and becomes its nested
        // run.
        BundleExecution previous = scheduler.current;
        scheduler.current = this;
        // If the player dies or the run is stopped during the command, stop only records the
        // reason; the finish check in advance ends the run after the step returns.
        dispatching = true;
        QuietScope.enter(this);
        try {
            // Placeholders were resolved already, so the dispatcher gets the final command line
            // along with the step's declared tolerated keys; QuietListener.during receives the
            // server, which may be null.
            outcome = QuietListener.during(server, () -> dispatcher.dispatch(command, step.getTolerate()));
        } catch (CommandException failure) {
            // The exception message serves as both the key and the detail of the failure.
            outcome = CommandOutcome.failure(failure.getMessage(), failure.getMessage());
        } finally {
            QuietScope.exit();
            dispatching = false;
            scheduler.current = previous;
        }
        // A tolerated outcome counts as a success and is not a failed step; it is only tallied by
        // kind and written as a TOLERATED record.
        if (!outcome.succeeded()) {
            stepFailed(index, command, outcome.getKey(), outcome.getDetail());
        } else if (outcome.isTolerated()) {
            if (outcome.isToleratedBuiltIn()) {
                toleratedBuiltIn++;
            } else {
                toleratedDeclared++;
            }
            LogRecord record = record(EventType.TOLERATED);
            record.add("step", index);
            record.add("command", command);
            record.add("key", outcome.getKey());
            record.add("detail", outcome.getDetail());
            record.add("tolerance", outcome.isToleratedBuiltIn() ? "builtIn" : "declared");
            ToolkitLog.write(record);
        }
    }

    private void pollWait() {
        // Incremented before polling, so the first poll sees 1; with a timeout of 20 the condition
        // is polled with 1 to 20 and times out after the twentieth poll, and with 0 it times out
        // after its first poll.
        waitElapsed++;
        WaitCondition.Poll poll = wait.poll(waitElapsed);
        switch (poll.getStatus()) {
            case SATISFIED:
                endWait("satisfied", null, null);
                break;
            case CANCELLED:
                // The cancel reason is both the AWAIT reason and the failed step's key.
                endWait("cancelled", poll.getReason(), "wait cancelled: " + poll.getReason());
                break;
            case FAILED:
                // The failure text joins key and detail, so key k with detail d shows as "k: d",
                // and as just "k" without a detail.
                endWait("failed", poll.getKey(),
                        poll.getDetail() == null ? poll.getKey() : poll.getKey() + ": " + poll.getDetail());
                break;
            default:
                // Polled before the deadline check, so a condition may still settle on the last tick.
                if (waitElapsed >= waitTimeout) {
                    endWait(BundleRecorder.TIMED_OUT, null, "timed out after " + waitTimeout + " ticks waiting on "
                            + wait.kind() + (wait.subject() == null ? "" : " (" + wait.subject() + ")"));
                }
                break;
        }
    }

    /** Records and ends the parked wait; a {@code failure} marks its step as failed. */
    private void endWait(String outcome, String reason, String failure) {
        // The wait is cleared before anything else, so the finish check in advance sees no parked
        // wait in this same tick and finish does not end it a second time.
        WaitCondition ended = wait;
        wait = null;
        // The record names the step that parked the wait, not the step next points at, and stamps
        // the context as it is when the wait ends.
        BundleRecorder.recordAwait(context.snapshot(), getBundleName(), getHash(), waitStep, waitCommand, ended,
                outcome, reason, waitElapsed, waitTimeout);
        ended.ended();
        // Satisfied waits, and those stopped by finish, pass no failure and so are not counted;
        // cancelled, failed and timed-out waits fail their step.
        if (failure != null) {
            stepFailed(waitStep, waitCommand, reason, failure);
        }
    }

    private void stepFailed(int index, String command, String key, String detail) {
        failed++;
        // The detail is shown when there is one, otherwise the key.
        String shown = detail == null ? key : detail;
        // Only the first failure is kept for the run's summary; later ones are counted and
        // recorded but do not replace it.
        if (firstFailure == null) {
            firstFailure = command;
            firstFailureDetail = shown;
        }
        LogRecord record = record(EventType.BUNDLE_STEP);
        record.add("step", index);
        record.add("command", command);
        record.add("outcome", "failed");
        record.add("key", key);
        record.add("detail", shown);
        ToolkitLog.write(record);
        // The chat line numbers steps from 1 while the record keeps the zero-based index: the
        // index 2 step shows as "step 3".
        dispatcher.report(Replies.failureLine("Bundle '" + getBundleName() + "' step " + (index + 1) + " ("
                + command + ")", shown), true);
    }

    /**
     * Parks {@code condition}: the run dispatches nothing more until it is satisfied, cancelled, failed or
     * {@code timeoutTicks} have passed. It is polled once per tick with the ticks elapsed since parking.
     *
     * @throws IllegalStateException while another wait is parked, or once the run has ended
     */
    public void await(WaitCondition condition, int timeoutTicks) {
        if (finished) {
            throw new IllegalStateException("The bundle run '" + getBundleName() + "' has ended.");
        }
        if (wait != null) {
            throw new IllegalStateException("The bundle is already waiting on a " + wait.kind() + " condition.");
        }
        // The wait is charged to the step dispatched last and its resolved line; called before any
        // dispatch, it is recorded as step -1 with a null command.
        wait = condition;
        waitTimeout = timeoutTicks;
        waitElapsed = 0;
        waitStep = lastDispatchedIndex;
        waitCommand = currentCommand;
        condition.parked(timeoutTicks);
    }

    /** Ends the run early with {@code reason}; a step being dispatched still completes first. */
    void stop(String reason) {
        // Only the first stop reason counts; later calls are ignored.
        if (finished || stopReason != null) {
            return;
        }
        stopReason = reason;
        // While a step is dispatching, ending is deferred: advance sees the stop reason after the
        // step returns and finishes the run in the same tick.
        if (!dispatching) {
            finish(false);
        }
    }

    /** Server stop: ends the run now, marked as discarded. */
    void discard() {
        // An earlier stop reason is kept; otherwise the run is marked as stopped by the server
        // stop. Unlike stop, this ends the run even mid-dispatch.
        if (!finished && stopReason == null) {
            stopReason = SERVER_STOPPED;
        }
        finish(true);
    }

    private void finish(boolean discardedOnServerStop) {
        if (finished) {
            return;
        }
        // Set first, so any re-entrant call through endWait, the sink or a listener returns at the
        // check above.
        finished = true;
        if (wait != null) {
            // A wait still parked is recorded as stopped with the stop reason; it passes no
            // failure, so it does not add a failed step.
            endWait("stopped", stopReason, null);
        }
        LogRecord record = record(EventType.BUNDLE_END);
        record.add("executed", executed);
        record.add("failed", failed);
        record.add("tolerated", getTolerated());
        record.add("toleratedBuiltIn", toleratedBuiltIn);
        record.add("toleratedDeclared", toleratedDeclared);
        record.add("total", getTotal());
        record.add("stoppedEarly", isStoppedEarly());
        record.add("durationTicks", ticks);
        record.add("senderLost", senderLost);
        record.add("reason", stopReason == null ? COMPLETED : stopReason);
        record.add("discardedOnServerStop", discardedOnServerStop);
        record.add("suppressedLines", suppressedLines);
        ToolkitLog.write(record);
        // The tap is removed only after BUNDLE_END is written, so the sink gets the run's end
        // record before sink.finished is called.
        ToolkitLog.removeTap(tap);
        sink.finished(this);
        // Quiet runs and runs discarded at server stop end without a chat line.
        if (!quiet && !discardedOnServerStop) {
            dispatcher.announce("[DevToolkit] Bundle '" + getBundleName() + "' "
                    + (stopReason == null ? "finished" : "stopped (" + stopReason + ")") + ": " + executed + " of "
                    + getTotal() + " steps run, " + failed + " failed, " + getTolerated() + " tolerated"
                    + (resultFile == null ? "." : "; result in results/" + resultFile + "."));
        }
        // Listeners are called from a copy, so one that adds a listener during the call does not
        // disturb the loop; a listener added after the run ended is never called.
        for (CompletionListener listener : new ArrayList<CompletionListener>(listeners)) {
            listener.completed(this, discardedOnServerStop);
        }
    }

    /** The sink takes a record written by this run or one nested in it, or outside any run. */
    private void take(LogRecord record) {
        // Walks from the writing run up its parent links. With a parent P and its nested run C, a
        // record written by C reaches both sinks, one written by P reaches only P's sink, and an
        // unrelated run's record reaches neither; a record written with no run set reaches every
        // live sink.
        BundleExecution writer = WRITING.get();
        BundleExecution run = writer;
        while (run != null && run != this) {
            run = run.parent;
        }
        if (writer == null || run == this) {
            sink.accept(record);
        }
    }

    /** Runs {@code work} with this run as the writer of the records it gives. */
    void writing(Runnable work) {
        // The previous writer is restored afterwards, so writing calls nested inside a step hand
        // attribution back to the outer run.
        BundleExecution previous = WRITING.get();
        WRITING.set(this);
        try {
            work.run();
        } finally {
            WRITING.set(previous);
        }
    }

    private LogRecord record(EventType type) {
        // Every record of the run carries the context snapshot, the session stamp, and the
        // bundle's name and hash.
        LogRecord record = RecordContext.stamp(LogRecord.of(type), context.snapshot());
        SessionStamp.apply(record);
        record.add("bundle", getBundleName());
        record.add("hash", getHash());
        return record;
    }

    /** {@code listener} is told once, when the run ends. */
    public void addCompletionListener(CompletionListener listener) {
        // Nothing prevents adding the same listener twice; it would then be called twice.
        listeners.add(listener);
    }

    @Override
    public boolean isQuiet() {
        return quiet;
    }

    @Override
    public void noteSuppressed(int lines) {
        suppressedLines += lines;
    }

    public String getBundleName() {
        return definition.getName();
    }

    public String getHash() {
        return definition.getHash();
    }

    public RunOrigin getOrigin() {
        return origin;
    }

    /** The player the run belongs to, or {@code null}. */
    public UUID getPlayer() {
        return player;
    }

    /** The index of the step dispatched last, {@code -1} before the first. */
    public int getLastDispatchedIndex() {
        return lastDispatchedIndex;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getExecuted() {
        return executed;
    }

    public int getFailed() {
        return failed;
    }

    public int getTolerated() {
        return toleratedBuiltIn + toleratedDeclared;
    }

    public int getToleratedBuiltIn() {
        return toleratedBuiltIn;
    }

    public int getToleratedDeclared() {
        return toleratedDeclared;
    }

    public int getTotal() {
        return definition.getSteps().size();
    }

    public boolean isStoppedEarly() {
        return stopReason != null;
    }

    /** Server ticks the run was live for. */
    public int getDurationTicks() {
        return ticks;
    }

    public boolean isSenderLost() {
        return senderLost;
    }

    /** The command line of the first failed step, or {@code null}. */
    public String getFirstFailure() {
        return firstFailure;
    }

    /** Why the first failed step failed, or {@code null}. */
    public String getFirstFailureDetail() {
        return firstFailureDetail;
    }

    /** Why the run stopped early ({@link #OPERATOR_DIED}, {@link #SENDER_LOST}, {@link #SERVER_STOPPED}), or {@code null}. */
    public String getStopReason() {
        return stopReason;
    }

    /** The result file's name in {@code config/devtool/results/}, or {@code null}. */
    public String getResultFile() {
        return resultFile;
    }

    public void setResultFile(String resultFile) {
        this.resultFile = resultFile;
    }
}
