/*
 * Implements "run <bundle>". It loads the definition, then refuses it if any step names an unknown
 * placeholder. A top-level run is decided by the scenario lock, which may refuse it or restore a
 * checkpoint first. An execution is then built with a dispatcher that runs each step as the
 * sender, a context snapshot supplier and a result collector. An inbox completion listener is
 * attached only to top-level runs, and the run is handed to the shared scheduler. The nested
 * SenderDispatcher looks a player sender up by UUID on every step, so the run follows relogs and
 * reports the sender as lost while they are offline.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.BundleDefinition;
import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.bundle.CommandDispatcher;
import com.veldemex.agenttesttoolkit.bundle.CommandOutcome;
import com.veldemex.agenttesttoolkit.bundle.PlaceholderException;
import com.veldemex.agenttesttoolkit.bundle.Placeholders;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.bundle.RunOrigin;
import com.veldemex.agenttesttoolkit.command.CommandRunner;
import com.veldemex.agenttesttoolkit.command.FailureLine;
import com.veldemex.agenttesttoolkit.command.RunChannel;
import com.veldemex.agenttesttoolkit.command.RunCompletion;
import com.veldemex.agenttesttoolkit.command.ScenarioResume;
import com.veldemex.agenttesttoolkit.command.StatePlaceholderSource;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.results.BundleResultCollector;
import com.veldemex.agenttesttoolkit.scenario.Scenarios;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /devtool run <bundle>}: runs {@code config/devtool/bundles/<bundle>.json}, one step per server tick,
 * as the sender.
 *
 * <p>A bundle naming an unknown placeholder is refused before it starts. A top-level run passes the scenario
 * lock first: a standing checkpoint that expects another bundle (or another version of this one) refuses it,
 * else the checkpoint's session, operator and fixtures are restored. A run started by a step of another run
 * is nested in it and holds it until it ends. The result file goes to {@code config/devtool/results/}; an
 * inbox {@code run} request is answered when the run ends.
 */
public final class RunSubCommand implements SubCommand {

    @Override
    public String getName() {
        return "run";
    }

    @Override
    public String getDescription() {
        return "Run a bundle of commands from config/devtool/bundles/<bundle>.json, one step per tick";
    }

    @Override
    public String getUsage() {
        return "run <bundle>";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length != 1) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        String name = args[0];
        // The registry rereads the file here, so the run uses the bundle as it stands on disk now.
        BundleDefinition definition = Bundles.registry().get(name);
        if (definition == null) {
            ToolkitLog.error("Bundle not found", name);
            throw new CommandException("[DevToolkit] Bundle not found: " + name
                    + " (no readable config/devtool/bundles/" + name + ".json)");
        }
        List<String> problems = new ArrayList<String>();
        // Every step is checked and all problems are gathered, so a single refusal lists every
        // unknown placeholder at once.
        for (BundleDefinition.Step step : definition.getSteps()) {
            problems.addAll(Placeholders.validate(step.getCommand()));
        }
        if (!problems.isEmpty()) {
            ToolkitLog.error("Bundle names unknown placeholders", name + ": " + String.join(", ", problems));
            throw new CommandException("[DevToolkit] Bundle " + name + " cannot run: "
                    + String.join(", ", problems) + ".");
        }

        // A non-null parent means this command was issued by a step of a running bundle.
        BundleExecution parent = Bundles.scheduler().getCurrentExecution();
        RecordContext.Snapshot context = RecordContext.snapshot(sender);
        // Only a top-level run meets the lock; a run nested in the resumed bundle belongs to it.
        Scenarios.Decision decision = parent == null ? Scenarios.decide(server, definition) : null;
        // A refusal is recorded before the throw, so the log keeps it even though the run never
        // starts.
        if (decision != null && decision.isRefused()) {
            Scenarios.record(decision, definition, 0, context);
            throw new CommandException(Scenarios.KEY_MISMATCH, decision.checkpoint.getScenarioId(),
                    decision.checkpoint.getNextBundle(), name, decision.refusal);
        }
        if (decision != null) {
            // The checkpoint is restored before the execution is built, so the operator read below
            // is the restored one.
            Scenarios.record(decision, definition, ScenarioResume.restore(decision.checkpoint, context), context);
        }

        boolean nested = parent != null;
        // A nested run takes the NESTED channel, and its request id comes from the parent's origin
        // rather than from the current channel.
        RunOrigin origin = new RunOrigin(sender.func_70005_c_(), nested ? RunOrigin.NESTED : RunChannel.of(sender),
                permissionLevel(sender), RunOrigin.requestIdFor(nested, nested ? parent.getOrigin() : null,
                        RunChannel.requestId()));
        // Only a server-side player gets a UUID; any other sender is kept as an object and used as
        // it is for every step.
        UUID player = sender instanceof EntityPlayerMP ? ((EntityPlayerMP) sender).func_110124_au() : null;
        File config = ToolkitConfigLoader.getConfigDirectory();
        OperatorBinding operator = ToolkitState.getOperator();
        // Without a config directory the collector gets a null results folder.
        BundleExecution execution = new BundleExecution(definition, origin, player,
                new SenderDispatcher(server, sender, player), () -> RecordContext.snapshot(sender),
                new BundleResultCollector(config == null ? null : new File(config, "results"),
                        operator == null ? null : operator.getName(), System.currentTimeMillis(),
                        server.func_71270_I()),
                server);
        // The inbox's offer is taken only once nothing can refuse the run any more: taking it means started.
        BundleExecution.CompletionListener completion = nested ? null : RunCompletion.take();
        if (completion != null) {
            execution.addCompletionListener(completion);
        }
        Bundles.scheduler().start(execution);
        // The start line is skipped for a quiet execution; a nested start line also names the
        // parent bundle.
        if (!execution.isQuiet()) {
            Replies.send(sender, "[DevToolkit] Running bundle '" + name + "': " + definition.getSteps().size()
                    + " step(s), one per tick" + (nested ? ", nested in '" + parent.getBundleName() + "'." : "."));
        }
    }

    /** The highest permission level the sender holds for this command, 0 to 4. */
    private int permissionLevel(ICommandSender sender) {
        // The count runs down from 4, so the first level granted is the highest. For example, a
        // sender allowed up to level 2 fails 4 and 3 and gets 2, and one with no level gets 0.
        for (int level = 4; level > 0; level--) {
            if (sender.func_70003_b(level, getName())) {
                return level;
            }
        }
        return 0;
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        if (args.length <= 1) {
            // Completion lists the bundle files present now, read fresh from the registry.
            return CommandBase.func_175762_a(args, new ArrayList<String>(Bundles.registry().names()));
        }
        return Collections.emptyList();
    }

    /**
     * Runs a bundle's steps as its sender through {@link CommandRunner}. A player sender is looked up by UUID
     * for every step, so a run goes on with the same player after a relog and counts as lost while they are
     * away.
     */
    private static final class SenderDispatcher implements CommandDispatcher {

        /**
         * A single placeholder source is shared by every dispatcher, so all runs resolve
         * placeholders against the same state.
         */
        private static final StatePlaceholderSource PLACEHOLDERS = new StatePlaceholderSource();

        private final MinecraftServer server;
        private final ICommandSender sender;
        private final UUID player;
        private final CommandRunner runner;

        SenderDispatcher(MinecraftServer server, ICommandSender sender, UUID player) {
            this.server = server;
            this.sender = sender;
            this.player = player;
            this.runner = new CommandRunner(server);
        }

        /** The sender now, or null when the player is not online. */
        private ICommandSender now() {
            // Without a UUID the original sender is always used. With one, the player list is
            // asked each time, and null is returned when it is absent or the player is offline.
            return player == null ? sender
                    : server.func_184103_al() == null ? null : server.func_184103_al().func_177451_a(player);
        }

        @Override
        public CommandOutcome dispatch(String command) {
            return dispatch(command, Collections.<String>emptyList());
        }

        @Override
        public CommandOutcome dispatch(String command, Collection<String> extraTolerated) {
            ICommandSender current = now();
            // A lost sender makes the step fail with SENDER_LOST without running it.
            return current == null ? CommandOutcome.failure(BundleExecution.SENDER_LOST)
                    : runner.run(current, command, extraTolerated);
        }

        @Override
        public boolean isSenderAvailable() {
            return now() != null;
        }

        @Override
        public void report(String message, boolean failure) {
            ICommandSender current = now();
            // A report made while the player is away is dropped; failures go out through
            // FailureLine and anything else as a plain reply.
            if (current != null && failure) {
                FailureLine.announce(current, message);
            } else if (current != null) {
                Replies.send(current, message);
            }
        }

        @Override
        public void announce(String line) {
            report(line, false);
        }

        @Override
        public String resolve(String command) throws PlaceholderException {
            // Placeholders are substituted at dispatch time from the shared source.
            return Placeholders.substitute(command, PLACEHOLDERS);
        }
    }
}
