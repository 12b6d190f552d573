package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.CommandOutcome;
import com.veldemex.agenttesttoolkit.bundle.QuietScope;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.inbox.InboxGate;
import com.veldemex.agenttesttoolkit.inbox.InboxPoller;
import com.veldemex.agenttesttoolkit.inbox.InboxRequest;
import com.veldemex.agenttesttoolkit.inbox.InboxRequestHandler;
import com.veldemex.agenttesttoolkit.inbox.InboxResult;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.InboxOpening;

import java.io.File;
import java.util.Map;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * The production {@link InboxRequestHandler}: turns one inbox request into a
 * dispatched command, a started {@code run}, or a refused/failed answer, and
 * records the outcome.
 *
 * <p>The operator is looked up by the UUID of the current inbox opening on
 * every request; that player drives {@link CommandRunner} for the line.</p>
 */
public final class InboxDispatch implements InboxRequestHandler {

    /**
     * Order matters: the run listener is offered before dispatch, settled in the finally, and the
     * record written before the answer. A started run is answered later by its listener, so each
     * request gets exactly one answer.
     */
    @Override
    public void handle(MinecraftServer server, InboxRequest request,
            RecordContext.Snapshot pollContext) {
        File directory = InboxPoller.directory();
        InboxOpening opening = InboxGate.current();
        // Null when there is no opening, no server or player list, or the operator UUID is not
        // online.
        EntityPlayerMP player = opening == null || server == null
                || server.func_184103_al() == null ? null
                : server.func_184103_al().func_177451_a(opening.getOperatorUuid());
        if (player == null) {
            // No operator online: close the gate and refuse without running anything.
            InboxPoller.record(pollContext, "refused", request, "operatorLeft");
            InboxResult.refused(request, "operatorLeft").writeTo(directory);
            InboxGate.close("operatorLeft", pollContext);
            return;
        }
        // Re-type the line through whichever devtool root this server owns.
        // If neither root is ours, every verb would be unknown: refuse.
        String line = ownedCommandLine(server, request.getCommandLine());
        if (line == null) {
            InboxPoller.record(pollContext, "failed", request, "rootShadowed");
            InboxResult.failed(request, "rootShadowed").writeTo(directory);
            return;
        }

        boolean isRun = "run".equals(request.getVerb());
        // The offer must be in place before the command runs so that a started run can take it. It
        // is settled right after dispatch.
        if (isRun) {
            RunCompletion.offer(new BundleExecution.CompletionListener() {
                @Override
                public void completed(BundleExecution execution, boolean discarded) {
                    answerRun(request, execution, discarded, directory);
                }
            });
        }

        final CommandRunner runner = new CommandRunner(server);
        final RunChannel.Action<CommandOutcome> dispatch = new RunChannel.Action<CommandOutcome>() {
            @Override
            public CommandOutcome run() {
                return runner.run(player, line);
            }
        };
        boolean started = false;
        CommandOutcome outcome;
        try {
            outcome = RunChannel.during("inbox", request.getId(),
                    forRequest(isRun, player,
                            requestName(request.getVerb(), request.getCommandLine()), dispatch));
        } catch (CommandException e) {
            outcome = CommandOutcome.failure(e.getMessage());
        } finally {
            // Settling in the finally withdraws an unconsumed offer even when the dispatch throws.
            // Otherwise the next unrelated run completion would answer this request.
            started = settleOffer(isRun);
        }

        // The record is written before the answer; a failure to record is
        // logged and does not prevent the answer.
        try {
            RecordContext.Snapshot context = RecordContext.snapshot(player.field_70170_p);
            // A started run counts as dispatched even when its outcome did not succeed.
            boolean dispatched = started || outcome.succeeded();
            InboxPoller.record(context, dispatched ? "dispatched" : "failed", request,
                    outcome.succeeded() ? null : outcome.getDetail());
        } catch (RuntimeException e) {
            ToolkitLog.error("Inbox record could not be written",
                    request.getId() + ": " + e);
        }

        // Writing an answer here too would answer the run twice.
        if (started) {
            return; // the CompletionListener answers the run later
        }
        if (!outcome.succeeded()) {
            InboxResult.failed(request, "commandFailed")
                    .with("detail", outcome.getDetail()).writeTo(directory);
        } else if (isRun) {
            // The offer was not consumed, so the run never started.
            InboxResult.failed(request, "runNotStarted")
                    .with("detail", outcome.getDetail()).writeTo(directory);
        } else {
            InboxResult.done(request).writeTo(directory);
        }
    }

    /**
     * Only non-run requests are quieted. A run goes through unwrapped, so its output is not
     * suppressed.
     */
    static RunChannel.Action<CommandOutcome> forRequest(boolean isRun, ICommandSender sender,
            String name, RunChannel.Action<CommandOutcome> dispatch) {
        if (isRun) {
            return dispatch;
        }
        return new RunChannel.Action<CommandOutcome>() {
            @Override
            public CommandOutcome run() {
                return runQuietly(sender, name, dispatch);
            }
        };
    }

    /**
     * Runs {@code action} with output suppressed; only a failure is announced
     * to {@code sender}.
     */
    static CommandOutcome runQuietly(ICommandSender sender, String name,
            RunChannel.Action<CommandOutcome> action) {
        QuietScope.enter(QuietScope.REQUEST);
        CommandOutcome outcome;
        try {
            outcome = action.run();
        } catch (CommandException e) {
            outcome = CommandOutcome.failure(e.getMessage());
        } finally {
            QuietScope.exit();
        }
        if (!outcome.succeeded()) {
            FailureLine.announce(sender, failureLine(name, outcome.getDetail()));
        }
        return outcome;
    }

    /**
     * The name used in a failure notice. For {@code client} requests the name
     * reaches down to the subcommand ({@code client <sub>}, or
     * {@code client for <a> <b>}); any other verb is named as itself.
     */
    static String requestName(String verb, String commandLine) {
        if (!"client".equals(verb) || commandLine == null) {
            return verb;
        }
        // For example, "devtool client for a b" gives "client for a b" and "devtool client x"
        // gives "client x". "client for" with fewer than two following words gives "client for". A
        // trailing "client" with nothing after it falls back to the verb.
        String[] words = commandLine.trim().split("\\s+");
        for (int i = 0; i + 1 < words.length; i++) {
            if (!"client".equals(words[i])) {
                continue;
            }
            if ("for".equals(words[i + 1]) && i + 3 < words.length) {
                return "client for " + words[i + 2] + " " + words[i + 3];
            }
            return "client " + words[i + 1];
        }
        return verb;
    }

    static String failureLine(String name, String detail) {
        return Replies.failureLine("Inbox request '" + name + "'", detail);
    }

    /** Whether a run request actually started: its offer was consumed. An
     *  offer still pending means it did not, so it is withdrawn. */
    static boolean settleOffer(boolean isRun) {
        // No pending offer means the run consumed it with take, which only happens once the run
        // has started.
        boolean started = isRun && !RunCompletion.isPending();
        if (isRun && !started) {
            RunCompletion.take();
        }
        return started;
    }

    static void answerRun(InboxRequest request, BundleExecution execution, boolean discarded,
            File directory) {
        InboxResult.run(request, execution.getBundleName(), execution.getHash(),
                execution.getExecuted(), execution.getFailed(), execution.getTolerated(),
                execution.getToleratedBuiltIn(), execution.getToleratedDeclared(), execution.getTotal(),
                execution.isStoppedEarly(), execution.getDurationTicks(),
                execution.isSenderLost(), discarded, execution.getFirstFailure())
                .with("detail", execution.getFirstFailureDetail())
                .with("resultFile", execution.getResultFile())
                .with("stopKey", "operatorDied".equals(execution.getStopReason())
                        ? "devtool.bundle.operatorDied" : null)
                .writeTo(directory);
    }

    /**
     * The line re-typed through the owned devtool root ({@code devtool} or
     * {@code att}), or {@code null} while neither root belongs to
     * {@link DevToolCommand}.
     */
    static String ownedCommandLine(MinecraftServer server, String devtoolLine) {
        Map<String, ICommand> commands = server.func_71187_D().func_71555_a();
        // Checking devtool first leaves the line unchanged when both roots belong to
        // DevToolCommand.
        if (commands.get("devtool") instanceof DevToolCommand) {
            return devtoolLine;
        }
        if (commands.get("att") instanceof DevToolCommand) {
            // Expects the line to begin with "devtool"; a line shorter than that throws. For
            // example, "devtool session start x" becomes "att session start x".
            return "att" + devtoolLine.substring("devtool".length());
        }
        return null;
    }
}
