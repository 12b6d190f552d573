/*
 * Parses the five forms of the await subcommand and either answers at once or holds the running
 * bundle execution on a WaitCondition for a number of ticks. execute picks a form from the first
 * word. The chunk form is handled inline: it polls its ChunkReadiness once, records and replies
 * when the chunks are already ready, and outside a bundle it reports what is missing without
 * waiting. The screenshot and client forms need an execution and check their target first. The
 * record and log forms share takeTimeout, waitingRun, park and serverTick, and a record or log
 * condition is ended whenever the run refuses it or the client watch request cannot be sent.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.BundleRecorder;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;
import com.veldemex.agenttesttoolkit.net.LogWatchRequest;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;
import com.veldemex.agenttesttoolkit.wait.ChunkPopulation;
import com.veldemex.agenttesttoolkit.wait.ChunkReadiness;
import com.veldemex.agenttesttoolkit.wait.ChunkRegion;
import com.veldemex.agenttesttoolkit.wait.ClientPresentWait;
import com.veldemex.agenttesttoolkit.wait.LogLineWait;
import com.veldemex.agenttesttoolkit.wait.RecordWait;
import com.veldemex.agenttesttoolkit.wait.ScreenshotWait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;

/**
 * {@code /devtool await chunks <x1> <z1> <x2> <z2> [timeoutTicks] [populated]},
 * {@code /devtool await screenshot <label> [timeoutTicks]},
 * {@code /devtool await client <player> [timeoutTicks]},
 * {@code /devtool await record <TYPE> [<field>=<value> ...] [timeoutTicks]},
 * {@code /devtool await log server|client <text> [timeoutTicks]}: hold the running
 * bundle, up to a timeout, until a condition holds.
 *
 * <p>{@code populated} widens the chunk target from "loaded" to "loaded and decorated".
 *
 * <p>Outside a bundle the chunk form checks once and reports at once; the other forms
 * need a running bundle.
 */
public final class AwaitSubCommand implements SubCommand {

    /**
     * The first-word choices offered by tab completion; they are the same words execute looks for.
     */
    private static final List<String> CONDITIONS =
            Arrays.asList("chunks", "screenshot", "client", "record", "log");

    /** Timeout in ticks (about 10 seconds) when none is given. */
    public static final int DEFAULT_TIMEOUT_TICKS = 200;
    /**
     * The upper bound for the chunk, screenshot and client timeouts. At the 20 ticks per second
     * implied by the default this is about ten minutes.
     */
    public static final int MAX_TIMEOUT_TICKS = 12000;

    /** The record and log waits cap lower than the rest. */
    public static final int MAX_TEXT_TIMEOUT_TICKS = 6000;

    /**
     * Matched case-insensitively, and only as the last of at least six words. Both "chunks 0 0 31
     * 31 populated" and "chunks 0 0 31 31 400 populated" carry the flag.
     */
    private static final String POPULATED = "populated";

    /**
     * Slack added to a {@code log client} timeout when it is forwarded to the client as
     * the bound on its own watch.
     */
    static final int CLIENT_WATCH_MARGIN_TICKS = 20;

    /** Error key when no client can report the watched log line. */
    public static final String KEY_NO_CLIENT_REPORT = "devtool.await.noClientReport";

    @Override
    public String getName() {
        return "await";
    }

    @Override
    public String getDescription() {
        return "Wait, with a timeout, until a region of chunks is loaded, a requested screenshot is saved,"
                + " a player's toolkit client is ready, a toolkit record is written, or a log line appears";
    }

    @Override
    public String getUsage() {
        return "await chunks <x1> <z1> <x2> <z2> [timeoutTicks] [populated]"
                + " | await screenshot <label> [timeoutTicks] | await client <player> [timeoutTicks]"
                + " | await record <TYPE> [<field>=<value> ...] [timeoutTicks]"
                + " | await log server|client <text> [timeoutTicks]";
    }

    /**
     * Console and other non-player senders may run any form; the log client form checks for a
     * player itself.
     */
    @Override
    public boolean requiresPlayer() {
        return false;
    }

    /**
     * Compares the first word case-insensitively. Any word other than the four named forms falls
     * through to the chunk path, which rejects every first word except chunks with the full usage
     * message.
     */
    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length >= 1 && "screenshot".equals(args[0].toLowerCase(Locale.ROOT))) {
            awaitScreenshot(server, sender, args);
            return;
        }
        if (args.length >= 1 && "client".equals(args[0].toLowerCase(Locale.ROOT))) {
            awaitClient(server, sender, args);
            return;
        }
        if (args.length >= 1 && "record".equals(args[0].toLowerCase(Locale.ROOT))) {
            awaitRecord(server, sender, args);
            return;
        }
        if (args.length >= 1 && "log".equals(args[0].toLowerCase(Locale.ROOT))) {
            awaitLog(server, sender, args);
            return;
        }

        // The flag is read and then removed, so args[5] means the timeout whether or not populated
        // was given.
        boolean populated = args.length > 5 && POPULATED.equals(args[args.length - 1].toLowerCase(Locale.ROOT));
        if (populated) {
            args = Arrays.copyOf(args, args.length - 1);
        }

        if (args.length < 5 || !"chunks".equals(args[0].toLowerCase(Locale.ROOT))) {
            throw new WrongUsageException("/devtool " + getUsage());
        }

        // Corner arguments are resolved against the sender's own block X and Z, which serve as the
        // base values here.
        double baseX = sender.func_180425_c().func_177958_n();
        double baseZ = sender.func_180425_c().func_177952_p();
        // Each corner is resolved as a double against its base and then floored to a whole block
        // coordinate.
        int x1 = floor(CommandBase.func_175770_a(baseX, args[1], false).func_179628_a());
        int z1 = floor(CommandBase.func_175770_a(baseZ, args[2], false).func_179628_a());
        int x2 = floor(CommandBase.func_175770_a(baseX, args[3], false).func_179628_a());
        int z2 = floor(CommandBase.func_175770_a(baseZ, args[4], false).func_179628_a());
        // A timeout, when given, must parse within 1 to MAX_TIMEOUT_TICKS; otherwise
        // DEFAULT_TIMEOUT_TICKS, 200, applies.
        int timeout = args.length > 5 ? CommandBase.func_175764_a(args[5], 1, MAX_TIMEOUT_TICKS) : DEFAULT_TIMEOUT_TICKS;

        ChunkRegion region = ChunkRegion.ofBlocks(x1, z1, x2, z2);
        // An oversized region is refused before any condition is built, and the message gives its
        // chunk count against ChunkRegion.MAX_CHUNKS.
        if (!region.isWithinCap()) {
            throw new CommandException("Region covers " + region.chunkCount()
                    + " chunks; the most a barrier may watch is " + ChunkRegion.MAX_CHUNKS + ".", new Object[0]);
        }

        // A player sender's func_110124_au value is handed to the condition; any other sender
        // passes null.
        EntityPlayerMP player = Senders.asServerPlayer(sender);
        // The dimension always comes from the sender's own world; no argument selects it.
        int dimension = sender.func_130014_f_().field_73011_w.getDimension();
        ChunkReadiness condition = new ChunkReadiness(
                server, region, dimension, player == null ? null : player.func_110124_au(), populated);

        // The recorded command text is rebuilt from the trimmed arguments, so a removed populated
        // flag is absent from it.
        String command = "devtool " + getName() + " " + String.join(" ", args);
        // This is null outside a running bundle. That null decides below whether the command
        // records once and returns, or parks the run.
        BundleExecution execution = Bundles.scheduler().getCurrentExecution();
        RecordContext.Snapshot context = RecordContext.snapshot(sender);
        // A single poll at tick 0, taken before any wait, lets an already ready region answer
        // without involving the scheduler.
        WaitCondition.Poll first = condition.poll(0);

        if (first.getStatus() == WaitCondition.Status.SATISFIED) {
            // Outside a bundle the bundle name, hash and dispatched index are recorded as null,
            // null and -1.
            BundleRecorder.recordAwait(context, execution == null ? null : execution.getBundleName(),
                    execution == null ? null : execution.getHash(),
                    execution == null ? -1 : execution.getLastDispatchedIndex(),
                    command, condition, "satisfied", null, 0, timeout);
            Replies.send(sender, "[DevToolkit] All " + region.chunkCount() + " chunks in dimension " + dimension
                    + (populated ? " are loaded and decorated." : " are loaded."));
            return;
        }

        // With no bundle to hold, the pending state is recorded, the shortfall is reported, and
        // the command returns without waiting.
        if (execution == null) {
            BundleRecorder.recordAwait(context, null, null, -1, command, condition, "pending", null, 0, timeout);
            Replies.send(sender, "[DevToolkit] Not ready: " + describeShortfall(condition, region)
                    + ". Outside a bundle this command checks once and does not wait.");
            return;
        }

        // Inside a bundle the run is held on the condition. The reply then describes the shortfall
        // from what the condition last found.
        execution.await(condition, timeout);
        Replies.send(sender, "[DevToolkit] Waiting up to " + timeout + " ticks for " + region.chunkCount()
                + " chunks in dimension " + dimension + "; " + describeShortfall(condition, region) + ".");
    }

    /**
     * Holds the running bundle until the most recent screenshot requested under this label is
     * saved. It first checks that the player who was asked can report a picture. Only two or three
     * words are accepted.
     */
    private void awaitScreenshot(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        if (args.length < 2 || args.length > 3) {
            throw new WrongUsageException("/devtool await screenshot <label> [timeoutTicks]");
        }

        String label = args[1];
        int timeout = args.length > 2
                ? CommandBase.func_175764_a(args[2], 1, MAX_TIMEOUT_TICKS) : DEFAULT_TIMEOUT_TICKS;

        // This form has no one-shot fallback: without a running bundle it logs and fails with the
        // shared waitOutsideBundle key.
        BundleExecution execution = Bundles.scheduler().getCurrentExecution();
        if (execution == null) {
            ToolkitLog.error("A screenshot wait needs a bundle", sender.func_70005_c_());
            throw new CommandException("devtool.client.waitOutsideBundle", sender.func_70005_c_());
        }

        // forLatest returns null when this execution requested no screenshot under the label, and
        // that is reported instead of waited on.
        ScreenshotWait condition = ScreenshotWait.forLatest(execution, label);
        if (condition == null) {
            ToolkitLog.error("No screenshot to await", label);
            throw new CommandException("[DevToolkit] No screenshot labelled " + label
                    + " was requested in this bundle, so there is none to await.", new Object[0]);
        }

        // Confirm before the wait starts that the client can report the picture.
        EntityPlayerMP target = server.func_184103_al().func_177451_a(condition.getPlayer());
        // When the target player is offline, no version check runs: refusal stays null and the
        // wait proceeds.
        String helloVersion = target == null ? null : ClientCapabilities.helloVersion(target);
        // reportRefusal decides from the announced hello version. A non-null result becomes the
        // exception key, with the player and version as detail.
        String refusal = target == null ? null : ScreenshotSubCommand.reportRefusal(helloVersion);
        if (refusal != null) {
            String who = target.func_70005_c_();
            ToolkitLog.error("Screenshot cannot be awaited, the client does not report pictures",
                    who + " (client toolkit " + (helloVersion == null ? "none" : helloVersion) + ")");
            throw new CommandException(refusal, who + " (client toolkit "
                    + (helloVersion == null ? "none" : helloVersion) + ", reporting a picture needs 1.10.0)");
        }

        execution.await(condition, timeout);
        Replies.send(sender, "[DevToolkit] Waiting up to " + timeout
                + " ticks for screenshot '" + label + "' to be saved.");
    }

    /**
     * Holds the run until the named player is online with a toolkit client. It answers at once
     * when the first poll already finds the player.
     */
    private void awaitClient(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        if (args.length < 2 || args.length > 3) {
            throw new WrongUsageException("/devtool await client <player> [timeoutTicks]");
        }

        String name = args[1];
        int timeout = args.length > 2
                ? CommandBase.func_175764_a(args[2], 1, MAX_TIMEOUT_TICKS) : DEFAULT_TIMEOUT_TICKS;

        BundleExecution execution = Bundles.scheduler().getCurrentExecution();
        if (execution == null) {
            ToolkitLog.error("A client wait needs a bundle", sender.func_70005_c_());
            throw new CommandException("devtool.client.waitOutsideBundle", sender.func_70005_c_());
        }

        ClientPresentWait condition = new ClientPresentWait(server, name);
        String command = "devtool " + getName() + " " + String.join(" ", args);
        // When the first poll is already satisfied, the result is recorded with the run's name,
        // hash and last dispatched index, and the run is not held.
        if (condition.poll(0).getStatus() == WaitCondition.Status.SATISFIED) {
            BundleRecorder.recordAwait(RecordContext.snapshot(sender), execution.getBundleName(),
                    execution.getHash(), execution.getLastDispatchedIndex(), command, condition,
                    "satisfied", null, 0, timeout);
            Replies.send(sender, "[DevToolkit] " + name + " is online with a toolkit client.");
            return;
        }

        // Otherwise the bundle is held for the parsed timeout, which is at most MAX_TIMEOUT_TICKS.
        execution.await(condition, timeout);
        Replies.send(sender, "[DevToolkit] Waiting up to " + timeout
                + " ticks for " + name + " to be online with a toolkit client.");
    }

    /**
     * {@code /devtool await record <TYPE> [<field>=<value> ...] [timeoutTicks]}: wait for
     * the next toolkit record of a type whose fields match. A trailing all-digit argument
     * is the timeout; the wait needs a running bundle.
     */
    private void awaitRecord(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        String usage = "/devtool await record <TYPE> [<field>=<value> ...] [timeoutTicks]";
        if (args.length < 2) {
            throw new WrongUsageException(usage);
        }
        // The words after the type are copied into a mutable list, because takeTimeout may remove
        // the last one. What remains goes to RecordWait.start.
        List<String> words = new ArrayList<String>(Arrays.asList(args).subList(2, args.length));
        // The timeout is checked before the bundle, so an out-of-range number is reported even
        // when no bundle is running.
        int timeout = takeTimeout(words);
        BundleExecution execution = waitingRun(sender);

        RecordWait condition;
        try {
            // start receives a live tick source. Any IllegalArgumentException it throws becomes a
            // CommandException carrying that message plus the usage.
            condition = RecordWait.start(args[1], words, serverTick(server));
        } catch (IllegalArgumentException wrong) {
            throw new CommandException("[DevToolkit] " + wrong.getMessage()
                    + " Usage: " + usage, new Object[0]);
        }
        // park ends the condition if the run refuses it.
        park(execution, condition, timeout);
        Replies.send(sender, "[DevToolkit] Waiting up to " + timeout
                + " ticks for a " + args[1] + " record.");
    }

    /**
     * {@code /devtool await log server|client <text> [timeoutTicks]}: await a line in the
     * running server's log, or in the sending player's client's log. The server watches its
     * log itself; the client is sent a watch request.
     */
    private void awaitLog(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        String usage = "/devtool await log server|client <text> [timeoutTicks]";
        if (args.length < 3) {
            throw new WrongUsageException(usage);
        }
        // The side is matched case-insensitively; any word other than server or client is a usage
        // error.
        String where = args[1].toLowerCase(Locale.ROOT);
        if (!"server".equals(where) && !"client".equals(where)) {
            throw new WrongUsageException(usage);
        }
        List<String> words = new ArrayList<String>(Arrays.asList(args).subList(2, args.length));
        // For example, the words ["Done, loading, 400"] give a timeout of 400 and the text "Done
        // loading". Without a trailing number, every word belongs to the text.
        int timeout = takeTimeout(words);
        String text = logText(words);
        if (text == null) {
            throw new WrongUsageException(usage + " (the text is 1 to "
                    + LogWatchRequest.MAX_TEXT + " characters without control characters)");
        }

        // The bundle check comes after the text check, so malformed text is reported as a usage
        // error first.
        BundleExecution execution = waitingRun(sender);
        if ("server".equals(where)) {
            // onServer returns null when it cannot watch the server log; the message attributes
            // this to a logging system other than log4j2.
            LogLineWait condition = LogLineWait.onServer(text, serverTick(server));
            if (condition == null) {
                ToolkitLog.error("The server's log cannot be watched", text);
                throw new CommandException("[DevToolkit] The server's log cannot be watched"
                        + " here: its logging system is not log4j2's.", new Object[0]);
            }
            park(execution, condition, timeout);
            Replies.send(sender, "[DevToolkit] Waiting up to " + timeout + " ticks for a server log line.");
            return;
        }

        // A client watch needs a player sender whose hello announced at least VERSION_1_11_0. A
        // non-player sender, or a silent or older client, fails with KEY_NO_CLIENT_REPORT before
        // anything is sent.
        EntityPlayerMP player = Senders.asServerPlayer(sender);
        String helloVersion = player == null ? null : ClientCapabilities.helloVersion(player);
        if (player == null || clientWatchRefusal(helloVersion) != null) {
            String detail = (player == null ? sender.func_70005_c_() : player.func_70005_c_())
                    + " (client toolkit " + (helloVersion == null ? "none" : helloVersion)
                    + ", watching the client's log needs "
                    + ToolkitChannel.versionText(ToolkitChannel.VERSION_1_11_0) + ")";
            ToolkitLog.error("A client log line cannot be awaited, the client cannot watch its log", detail);
            throw new CommandException(KEY_NO_CLIENT_REPORT, detail);
        }

        // A fresh token ties the client's eventual report to this one condition.
        String token = ClientSubCommand.newToken();
        LogLineWait condition = LogLineWait.onClient(player.func_110124_au(), player.func_70005_c_(),
                token, text, serverTick(server));
        // The client gets the wait's timeout plus a margin, capped at the text-wait maximum.
        int deadline = Math.min(MAX_TEXT_TIMEOUT_TICKS, timeout + CLIENT_WATCH_MARGIN_TICKS);
        // The client's own bound outlasts the server timeout, up to the cap. A 200-tick wait sends
        // 220, while a 5990-tick or 6000-tick wait sends 6000.
        if (!ToolkitChannel.send(new LogWatchRequest(token, text, deadline), player)) {
            // When the request cannot be sent, the condition is ended before it is ever parked,
            // and the failure uses the same key as a refusal.
            condition.ended();
            throw new CommandException(KEY_NO_CLIENT_REPORT, player.func_70005_c_());
        }
        // The run is parked only after the request has gone out.
        park(execution, condition, timeout);
        Replies.send(sender, "[DevToolkit] Waiting up to " + timeout
                + " ticks for a line in your client's log.");
    }

    /** Pause the run on {@code condition}; if the run refuses the wait, the condition is
     *  ended before the failure is rethrown. */
    private static void park(BundleExecution execution, WaitCondition condition, int timeout) {
        try {
            // Only RuntimeException is caught, and the caught exception itself is rethrown, so the
            // caller sees its original type and message.
            execution.await(condition, timeout);
        } catch (RuntimeException refused) {
            condition.ended();
            throw refused;
        }
    }

    /**
     * Whether {@code await log client} can be answered by the client that sent
     * {@code helloVersion}.
     *
     * @return {@code null} when the watch may proceed, else a toolkit error key
     */
    static String clientWatchRefusal(String helloVersion) {
        // The refusal key is the same KEY_NO_CLIENT_REPORT that awaitLog throws when it refuses a
        // client watch.
        return ToolkitChannel.saidAtLeast(helloVersion, ToolkitChannel.VERSION_1_11_0)
                ? null : KEY_NO_CLIENT_REPORT;
    }

    /**
     * Take the trailing all-digit argument as the timeout, leaving the rest alone.
     *
     * @return the timeout, or {@link #DEFAULT_TIMEOUT_TICKS} when the words carried none
     * @throws CommandException when the all-digit argument is outside 1 to {@link #MAX_TEXT_TIMEOUT_TICKS}
     */
    static int takeTimeout(List<String> words) throws CommandException {
        if (words.isEmpty()) {
            return DEFAULT_TIMEOUT_TICKS;
        }
        String last = words.get(words.size() - 1);
        // Only an all-digit last word counts. "-5" or "10s" stays part of the text, and the
        // default applies.
        if (!last.matches("[0-9]+")) {
            return DEFAULT_TIMEOUT_TICKS;
        }
        // The number is removed from the list before it is range-checked.
        words.remove(words.size() - 1);
        // The allowed range is 1 to 6000, lower than the 12000 the other forms allow. "0" is all
        // digits, yet the lower bound rejects it.
        return CommandBase.func_175764_a(last, 1, MAX_TEXT_TIMEOUT_TICKS);
    }

    /** The watched text, words joined by single spaces, with one pair of surrounding quotes
     *  taken off; {@code null} when it is empty, too long or holds control characters. */
    static String logText(List<String> words) {
        // Words are rejoined with single spaces, so ["\"Done", "loading\""] becomes "\"Done
        // loading\"" before the quotes are removed.
        String text = String.join(" ", words);
        // Requiring at least two characters stops a lone quote from being counted as both ends of
        // a pair. Only one pair is removed, so inner quotes stay.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        // Emptiness is checked after the quotes are removed, so a bare pair of quotes returns
        // null.
        if (text.isEmpty() || text.length() > LogWatchRequest.MAX_TEXT) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            // Any ISO control character, such as a tab, rejects the whole text.
            if (Character.isISOControl(text.charAt(i))) {
                return null;
            }
        }
        return text;
    }

    /**
     * Used by the record and log forms. It returns the running execution, or logs and throws the
     * same waitOutsideBundle key the screenshot and client forms use.
     */
    private static BundleExecution waitingRun(ICommandSender sender) throws CommandException {
        BundleExecution execution = Bundles.scheduler().getCurrentExecution();
        if (execution == null) {
            ToolkitLog.error("A record or log wait needs a bundle", sender.func_70005_c_());
            throw new CommandException("devtool.client.waitOutsideBundle", sender.func_70005_c_());
        }
        return execution;
    }

    /** Reads the overworld's total time on each call; {@code -1} when there is none. */
    private static LongSupplier serverTick(final MinecraftServer server) {
        return new LongSupplier() {
            @Override
            public long getAsLong() {
                // Both the server and its overworld are looked up inside each call, so a missing
                // server or world at any later read returns -1 instead of throwing.
                World overworld = server == null ? null : server.func_130014_f_();
                return overworld == null ? -1L : overworld.func_82737_E();
            }
        };
    }

    /** What the chunk wait found, in one line, for the reply. */
    private static String describeShortfall(ChunkReadiness condition, ChunkRegion region) {
        String loaded = condition.getLoadedCount() + " of " + region.chunkCount()
                + " chunks in " + region.bounds() + " are loaded";
        // Unloaded chunks are reported first. Decoration is described only when no first unloaded
        // chunk is known.
        if (condition.getFirstUnloaded() != null) {
            return loaded + ", first missing " + condition.getFirstUnloaded();
        }
        ChunkPopulation.Result population = condition.getPopulation();
        // Without a population result, the line ends at the loaded count.
        if (population == null) {
            return loaded;
        }
        return loaded + "; " + population.getDecoratedCount() + " of " + population.getCheckedCount()
                + " decorated, first not yet " + population.getFirstNotDecorated();
    }

    /**
     * Rounds toward negative infinity, so -0.5 becomes block -1, where a plain int cast would give
     * 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        // Only the first word is completed, from CONDITIONS. Later positions get no suggestions,
        // including player names for the client form.
        if (args.length <= 1) {
            return CommandBase.func_175762_a(args, CONDITIONS);
        }
        return Collections.emptyList();
    }
}
