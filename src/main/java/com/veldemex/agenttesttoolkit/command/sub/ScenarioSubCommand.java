/*
 * Handles the scenario subcommand by lowercasing the first argument and choosing checkpoint,
 * status, or a clear shared by complete and abandon. Each action hands storage to Scenarios and
 * replies to the sender. Checkpoint checks the positional grammar and the named bundle before
 * anything is written. Status reports a corrupt checkpoint ahead of any stored one. Clear checks
 * the given id against the standing scenario and reads the corrupt flag before clearing. One
 * context snapshot of the sender is taken per call and passed to the writing actions.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.BundleDefinition;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.scenario.ScenarioCheckpoint;
import com.veldemex.agenttesttoolkit.scenario.Scenarios;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /devtool scenario checkpoint|status|complete|abandon}.
 *
 * <p>Writes, reports or clears the scenario checkpoint that names the bundle which must run next.
 */
public final class ScenarioSubCommand implements SubCommand {

    /**
     * Used only for tab completion; execute matches these words as literals, so both places must
     * change together.
     */
    private static final List<String> ACTIONS = Arrays.asList("checkpoint", "status", "complete", "abandon");

    @Override
    public String getName() {
        return "scenario";
    }

    @Override
    public String getDescription() {
        return "Record which bundle must run next across a restart, and refuse others";
    }

    @Override
    public String getUsage() {
        return "scenario <checkpoint <id> next <bundle> [clean|fatal] | status | complete <id> "
                + "| abandon <id>>";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // With no action there is no default, unlike a bare status, so the usage text is thrown.
        if (args.length == 0) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        // Taken once up front; status does not use it, checkpoint and clear hand it to Scenarios.
        RecordContext.Snapshot context = RecordContext.snapshot(sender);

        if ("checkpoint".equals(action)) {
            checkpoint(server, sender, args, context);
            return;
        }
        if ("status".equals(action)) {
            status(server, sender);
            return;
        }
        if ("complete".equals(action) || "abandon".equals(action)) {
            // The past-tense word is passed on to Scenarios.clear and also used in the reply, for
            // example "Scenario 's1' abandoned."
            clear(server, sender, args, "complete".equals(action) ? "completed" : "abandoned", context);
            return;
        }
        throw new WrongUsageException("/devtool " + getUsage());
    }

    private void checkpoint(MinecraftServer server, ICommandSender sender, String[] args,
            RecordContext.Snapshot context) throws CommandException {
        // Positional grammar: "<id> next <bundle> [clean|fatal]".
        if (args.length < 4 || !"next".equalsIgnoreCase(args[2])) {
            throw new WrongUsageException(
                    "/devtool scenario checkpoint <id> next <bundle> [clean|fatal]");
        }
        String id = args[1];
        // The bundle name is looked up exactly as typed; only the word "next" and the stop word
        // are case-insensitive.
        BundleDefinition next =
                Bundles.registry().get(args[3]);
        // An unknown bundle is logged and fails before Scenarios.checkpoint runs, so nothing is
        // written.
        if (next == null) {
            ToolkitLog.error("Scenario checkpoint names an unknown bundle",
                    args[3]);
            throw new CommandException("[DevToolkit] Bundle not found: " + args[3]);
        }
        boolean fatal = false;
        // The stop word is optional and defaults to clean. For "checkpoint s1 next b2 FATAL" it
        // lowercases to "fatal", so fatal becomes true. Arguments after the fifth are ignored.
        if (args.length > 4) {
            String stop = args[4].toLowerCase(Locale.ROOT);
            if ("fatal".equals(stop)) {
                fatal = true;
            } else if (!"clean".equals(stop)) {
                throw new WrongUsageException(
                        "/devtool scenario checkpoint <id> next <bundle> [clean|fatal]");
            }
        }
        ScenarioCheckpoint written =
                Scenarios.checkpoint(server, id, next, fatal, context);

        // The reply takes the bundle name and fixture count from the stored checkpoint, not from
        // the arguments.
        Replies.send(sender, "[DevToolkit] Scenario '" + id + "' expects '" + written.getNextBundle()
                + "' next after a " + (fatal ? "fatal" : "clean") + " stop, with "
                + written.getFixtures().size() + " fixture(s). Any other bundle is refused until it runs, "
                + "or the scenario is completed or abandoned.");
    }

    private void status(MinecraftServer server, ICommandSender sender) {
        // Checked first, so a corrupt checkpoint is reported as corrupt even if Scenarios.current
        // would return something.
        if (Scenarios.isCorrupt(server)) {
            Replies.send(sender, "[DevToolkit] The stored scenario checkpoint is corrupt and enforces "
                    + "nothing. Abandon it to clear.");
            return;
        }
        ScenarioCheckpoint current = Scenarios.current(server);
        if (current == null) {
            Replies.send(sender, "[DevToolkit] No scenario checkpoint.");
            return;
        }
        // The next bundle's hash is shortened through Scenarios.abbrev, and a null operator is
        // shown as "none".
        Replies.send(sender, "[DevToolkit] Scenario '" + current.getScenarioId() + "' expects '"
                + current.getNextBundle() + "' (hash " + Scenarios
                .abbrev(current.getNextHash()) + "...), " + current.getFixtures().size()
                + " fixture(s), operator " + (current.getOperatorName() == null
                ? "none" : current.getOperatorName())
                + ", stop " + (current.isExpectFatalStop() ? "fatal" : "clean") + ".");
    }

    private void clear(MinecraftServer server, ICommandSender sender, String[] args, String action,
            RecordContext.Snapshot context) throws CommandException {
        if (args.length < 2) {
            // args[0] is echoed as typed, so "ABANDON" appears uppercase in the usage text.
            throw new WrongUsageException("/devtool scenario " + args[0] + " <id>");
        }
        // The given id must match the standing scenario, if there is one.
        ScenarioCheckpoint current = Scenarios.current(server);
        // With no standing checkpoint, as when none is stored, any id passes this check.
        if (current != null && !current.getScenarioId().equals(args[1])) {
            throw new CommandException("[DevToolkit] The standing scenario is '" + current.getScenarioId()
                    + "', not '" + args[1] + "'.");
        }
        // Read before clearing, because clearing a corrupt checkpoint also resets the flag.
        boolean corrupt = Scenarios.isCorrupt(server);
        ScenarioCheckpoint cleared =
                Scenarios.clear(server, args[1], action, context);
        // A null result while the checkpoint was corrupt is still reported as cleared. Only null
        // without corruption means there was nothing to clear.
        if (cleared == null && !corrupt) {
            Replies.send(sender, "[DevToolkit] No scenario checkpoint to clear.");
            return;
        }
        // Reports the id the sender gave, which the check above has matched to the standing
        // scenario when there was one.
        Replies.send(sender, "[DevToolkit] Scenario '" + args[1] + "' " + action + ".");
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        if (args.length <= 1) {
            return CommandBase.func_175762_a(args, ACTIONS);
        }
        // With four arguments after "checkpoint", the one being typed is the bundle, so registry
        // names are offered. The word "next" itself is not completed.
        if (args.length == 4 && "checkpoint".equalsIgnoreCase(args[0])) {
            return CommandBase.func_175762_a(args,
                    new ArrayList<>(Bundles.registry().names()));
        }
        return Collections.emptyList();
    }
}
