/*
 * Handles the client subcommand: it works out which player's client is addressed, parses the step
 * words into a route, and sends one of four request kinds (lifecycle, player action, input,
 * screen) to that client, logging a requested record for each. Each sending path first applies the
 * bundle wait rule and the client gate, then builds an Outgoing and hands it to dispatch. Dispatch
 * either sends at once or defers the send through DeferredSends, re-checking the gate when the
 * deferred send fires. Before each send, an expectation is registered with ClientCapabilities
 * under the step, request tick and token, so the client's answer can be matched, and a running
 * bundle may wait on it through the conditions built in keep. The await step sends nothing and
 * waits on the latest hold the bundle sent.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.bundle.QuietScope;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.command.InboxClientFailures;
import com.veldemex.agenttesttoolkit.command.RunChannel;
import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.inbox.ClientWaitOptions;
import com.veldemex.agenttesttoolkit.inbox.InboxGate;
import com.veldemex.agenttesttoolkit.inbox.InputOptions;
import com.veldemex.agenttesttoolkit.inbox.PlayerActionOptions;
import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientActionRequest;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;
import com.veldemex.agenttesttoolkit.net.InputRequest;
import com.veldemex.agenttesttoolkit.net.PlayerActionRequest;
import com.veldemex.agenttesttoolkit.net.ScreenRequest;
import com.veldemex.agenttesttoolkit.net.TeleportPending;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;
import com.veldemex.agenttesttoolkit.state.PendingRejoin;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;
import com.veldemex.agenttesttoolkit.wait.ClientActionWait;
import com.veldemex.agenttesttoolkit.wait.ClientReports;
import com.veldemex.agenttesttoolkit.wait.DeferredSends;
import com.veldemex.agenttesttoolkit.wait.ServerSeenWait;
import com.veldemex.agenttesttoolkit.wait.TeleportHoldWait;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/**
 * {@code /devtool client [for <player>] <step>}: asks the sender's own client,
 * or a named player's, to run a lifecycle step, a player action, an input step
 * or a screen step. Inside a bundle the step can be waited on.
 */
public final class ClientSubCommand implements SubCommand {

    /**
     * Translation keys passed to CommandException when a step is refused; the REASON_ values are
     * the matching reason strings written into the log record.
     */
    public static final String KEY_NO_CLIENT = "devtool.client.noClient";
    public static final String KEY_NOT_ALLOWED = "devtool.client.notAllowed";
    public static final String KEY_NOT_DEAD = "devtool.client.notDead";
    public static final String KEY_BUSY = "devtool.client.busy";
    public static final String KEY_DEAD = "devtool.client.dead";
    public static final String KEY_NO_TARGET = "devtool.client.noTarget";
    static final String REASON_NO_TARGET = "noTarget";
    public static final String KEY_AMBIGUOUS_TARGET = "devtool.client.ambiguousTarget";
    static final String REASON_AMBIGUOUS_TARGET = "ambiguousTarget";
    public static final String KEY_EXPECT_NEEDS_NEW_CLIENT = "devtool.client.expectNeedsNewClient";
    public static final String KEY_WAIT_OUTSIDE_BUNDLE = "devtool.client.waitOutsideBundle";
    public static final String KEY_NO_PLAYER = "devtool.client.noPlayer";
    /**
     * Shared source of request tokens; see newToken.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LOGOUT = "logout";
    /**
     * Every world lookup, send, gate fact and late notice goes through this; the public
     * constructor uses ClientStepAccess.GAME, while the package-private one takes any other
     * implementation.
     */
    private final ClientStepAccess access;
    /**
     * Logged as heldForTeleport when a view-turning step is sent while the teleport state of the
     * player is UNKNOWN.
     */
    static final String HELD_UNKNOWN = "unknown";

    public ClientSubCommand() {
        this(ClientStepAccess.GAME);
    }

    ClientSubCommand(ClientStepAccess access) {
        this.access = access;
    }

    @Override
    public String getName() {
        return "client";
    }

    @Override
    public String getDescription() {
        return "Ask your own client, or a named player's, to reconnect, respawn, close the open screen, quit the "
                + "game, or take a small player action";
    }

    @Override
    public String getUsage() {
        return "client [for <player>] <reconnect [awaySeconds] [logout] | respawn | close | quit | select <0-8> | "
                + "use|attack [route=binding|event|queue] [keepHold=true] | "
                + "hold <use|attack> <ticks> | drop [all] | inventory | "
                + "tooltip <0-40> [advanced] [shift] [ctrl] [alt] [showTicks=<ticks>] | "
                + "key <binding> <press|hold <ticks>|release> [raw=true] [keepHold=true] | keys [prefix] | "
                + "look <yaw> <pitch> [over=<ticks>] | "
                + "face <selector|uuid|block <x> <y> <z> [face]> | "
                + "view <first|back|front> | focus <lost|gained> | screen | "
                + "click <slot <n> [left|right|shift|key=<1-9>]|button <id|label=<text>>|at <x> <y> "
                + "[left|right]> [route=queue|direct] | "
                + "scroll <amount> | tooltip container <slot> [advanced] [shift] [ctrl] [alt] | "
                + "hover <x> <y> [ticks=<1-200>] [item=<id>|item=none] [park=true] | pointer park|release | "
                + "type <text>|key=<backspace|delete|enter|escape|tab|left|right|up|down|home|end> "
                + "[times=<1-100>] [route=queue|direct] | "
                + "config <modid>> [expect=<screen class>] [delay=<ticks>] [screenshot=<label>] "
                + "[screenshotDelay=<ticks>] [screenshotHide=chat|hud|toasts[,...]] [wait=started|done] "
                + "[waitTicks=<1-1200>] [expect=<selector|uuid>] | "
                + "await <use|attack|binding> [waitTicks]; respawn and close take [wait=started|done] [waitTicks]";
    }

    @Override
    public boolean requiresPlayer() {
        return false; // console may use it as `client for <player> <step>`
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // The step word is read from the resolved words below, so an empty argument list is turned
        // away first with the usage text.
        if (args.length < 1) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        // The resolved target carries the step words, which replace args from here on, so every
        // branch below finds the step as the first word.
        ClientStepTarget target = ClientStepTarget.resolve(server, sender, args, access);
        args = target.stepWords;
        // await is matched case-insensitively and handled before route parsing, since it sends
        // nothing to the client.
        if ("await".equals(args[0].toLowerCase(Locale.ROOT))) {
            executeAwait(sender, target, args);
            return;
        }
        ClientStepRoute route = ClientStepRoute.of(args);
        // ClientStepRoute.of answers null for words it cannot route, and that is reported with the
        // full usage.
        if (route == null) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        if (route.message == ClientStepRoute.Message.SCREEN) {
            // Screen and input steps share executeNewStep and differ only in the factory that
            // later builds their message.
            executeNewStep(server, sender, target, route, route.screen.toWords(), new ScreenRequestFactory(route.screen));
            return;
        }
        if (route.message == ClientStepRoute.Message.INPUT) {
            executeNewStep(server, sender, target, route, route.input.toWords(), new InputRequestFactory(route.input));
            return;
        }
        if (route.message == ClientStepRoute.Message.PLAYER_ACTION) {
            executePlayerAction(server, sender, target, route);
            return;
        }
        executeLifecycle(server, sender, target, route);
    }

    // --- lifecycle steps ---

    /** Everything one request needs to be sent, now or after a teleport hold. */
    private static final class Outgoing {
        final ClientStepTarget target;
        final ClientStepRoute route;
        final String step;
        /**
         * World time when the request was made; together with step and token it forms the answer
         * key a reply is matched by.
         */
        final long requestTick;
        /**
         * A fresh random token for reconnect, player action, input and screen requests; other
         * lifecycle steps carry an empty string.
         */
        final String token;
        /**
         * UUID and type of the entity named by expect, or null when nothing is expected.
         */
        final String[] expected;
        /**
         * Set only for input and screen steps, the only ones sent through sendNewStep.
         */
        List<String> words;
        NewStepMessage message;
        /**
         * Lifecycle fields, filled by executeLifecycle after construction; they keep their
         * defaults for every other kind.
         */
        int away;
        boolean logout;
        boolean logsOut;
        /**
         * Handed only to the reconnect expectation in sendLifecycle.
         */
        String requestId;

        Outgoing(ClientStepTarget target, ClientStepRoute route, long requestTick, String token, String[] expected) {
            this.target = target;
            this.route = route;
            this.step = route.step;
            this.requestTick = requestTick;
            this.token = token;
            this.expected = expected;
        }

        String answerKey() {
            return ClientCapabilities.answerKey(step, requestTick, token);
        }

        ClientRequestGate.Step gateStep() {
            // logout stays false for non-lifecycle steps, so their re-check uses the same gate
            // step as route.gateStep(false) did at command time.
            return route.gateStep(logout);
        }
    }

    private void executeLifecycle(MinecraftServer server, ICommandSender sender, ClientStepTarget target,
            ClientStepRoute route) throws CommandException {
        String step = route.step;
        String[] args = route.words;
        int away = 0;
        boolean logout = false;
        // reconnect takes an optional away time, then an optional logout, in that order: reconnect
        // 5 logout gives away 5 and logout true with next ending at 3, and reconnect logout gives
        // away 0.
        if ("reconnect".equals(step)) {
            int next = 1;
            if (args.length > next && !LOGOUT.equals(args[next])) {
                // The away time is parsed as an integer within 0 to MAX_AWAY_SECONDS, and a word
                // out of that range or not a number fails the command.
                away = CommandBase.func_175764_a(args[next], 0, ClientActionRequest.MAX_AWAY_SECONDS);
                next++;
            }
            if (args.length > next && LOGOUT.equals(args[next])) {
                logout = true;
                next++;
            }
            // Any leftover or misordered word fails: reconnect logout 5 stops with next at 2
            // against three words.
            if (args.length != next) {
                throw new WrongUsageException("/devtool client reconnect [awaySeconds] [logout]");
            }
        } else if (args.length != 1) {
            throw new WrongUsageException("/devtool client " + step);
        }

        EntityPlayerMP player = target.player;
        // gated now, and again when a held request is finally sent
        BundleExecution run = waitingRun(player, route);
        refuseIfNeeded(player, route.gateStep(logout));

        // Only reconnect gets a random token here; the empty token of the other lifecycle steps
        // still goes into their answer key.
        Outgoing out = new Outgoing(target, route, player.field_70170_p.func_82737_E(),
                "reconnect".equals(step) ? newToken() : "", null);
        out.away = away;
        out.logout = logout;
        // the player logs out unless this is the local client reconnecting
        // without an explicit logout
        out.logsOut = logout || !access.isLocal(player);
        out.requestId = RunChannel.requestId();
        dispatch(server, sender, out, run);
    }

    /**
     * Logs and sends one lifecycle request; stamp is the original sender for an immediate send and
     * the player itself for a held one.
     */
    private void sendLifecycle(ICommandSender stamp, EntityPlayerMP player, Outgoing out, String heldForTeleport) {
        String step = out.step;
        boolean reconnect = "reconnect".equals(step);
        LogRecord record = requested(stamp, player, out.target, step);
        if (reconnect) {
            record.add("awaySeconds", out.away);
            // The record states logsOut, while the wire message below carries the plain logout
            // flag as asked.
            record.add("logout", out.logsOut);
        }
        record.add("heldForTeleport", heldForTeleport);
        addWait(record, out.route);
        record.add("requestTick", out.requestTick);
        ToolkitLog.write(record);
        // Register before sending, so a quick answer finds its expectation.
        if (reconnect) {
            ClientCapabilities.expectReconnect(player, out.requestTick, out.token, out.requestId, out.logsOut,
                    out.target.forwardedBy);
        } else {
            ClientCapabilities.expect(player, step, out.requestTick, out.target.forwardedBy);
        }
        // Only an operator's reconnect leaves a pending rejoin in shared state, holding the UUID,
        // token, request tick and wall-clock time.
        if (reconnect && InboxGate.isOperator(player.func_110124_au())) {
            ToolkitState.setPendingRejoin(new PendingRejoin(
                    player.func_110124_au(), out.token, out.requestTick, System.currentTimeMillis()));
        }
        access.send(player, new ClientActionRequest(step, out.away, out.token, out.requestTick, out.logout)
                .withForwardedBy(out.target.forwardedBy));
    }

    /** Steps that fire a player action through the client. */
    private void executePlayerAction(MinecraftServer server, ICommandSender sender, ClientStepTarget target,
            ClientStepRoute route) throws CommandException {
        EntityPlayerMP player = target.player;
        // gated now, and again when a held request is finally sent
        BundleExecution run = waitingRun(player, route);
        refuseIfNeeded(player, route.gateStep(false));
        // The expect target is resolved now, against a requested record that is written only if
        // the lookup refuses; the record for the send is built later in sendPlayerAction.
        String[] expected = expectedTarget(server, player, route, requested(sender, target, route.step));
        // Player actions always get a fresh token, unlike the lifecycle steps other than
        // reconnect.
        dispatch(server, sender, new Outgoing(target, route, player.field_70170_p.func_82737_E(), newToken(), expected), run);
    }

    /** Puts one built player action on the wire and expects its outcome. */
    private void sendPlayerAction(ICommandSender stamp, EntityPlayerMP player, Outgoing out, String heldForTeleport) {
        PlayerActionOptions action = out.route.action;
        String step = out.step;
        LogRecord record = requested(stamp, player, out.target, step);
        addExpected(record, out.expected);
        // A slot of -1 means none was given, so the field is left out.
        if (action.getSlot() != -1) {
            record.add("slot", action.getSlot());
        }
        if ("hold".equals(step)) {
            record.add("input", action.getArgument());
            record.add("ticks", action.getTicks());
        }
        if ("drop".equals(step)) {
            // all is logged true only when the argument is exactly the word all.
            record.add("all", "all".equals(action.getArgument()));
        }
        if ("tooltip".equals(step)) {
            // The tooltip argument carries both the advanced flag and the modifier keys, which are
            // read out of it separately.
            record.add("advanced", PlayerActionOptions.advancedOf(action.getArgument()));
            String keys = PlayerActionOptions.modifierKeysOf(action.getArgument());
            if (!keys.isEmpty()) {
                record.add("keys", keys);
            }
            record.add("showTicks", action.getTicks());
        }
        if (action.getDelay() > 0) {
            record.add("delay", action.getDelay());
        }
        // The screenshot delay and hide list are only logged along with a named screenshot.
        if (!action.getScreenshot().isEmpty()) {
            record.add("screenshot", action.getScreenshot());
            record.add("screenshotDelay", action.getScreenshotDelay());
            if (!action.getScreenshotHide().isEmpty()) {
                record.add("screenshotHide", action.getScreenshotHide());
            }
        }
        record.add("heldForTeleport", heldForTeleport);
        addWait(record, out.route);
        record.add("requestTick", out.requestTick);
        ToolkitLog.write(record);
        // The expectation goes in before the send, so an answer arriving at once finds it.
        ClientCapabilities.expectAction(player, step, out.requestTick, out.token, out.target.forwardedBy);
        access.send(player, new PlayerActionRequest(action, out.token, out.requestTick)
                .withForwardedBy(out.target.forwardedBy));
    }

    /** Builds an input request, aiming it at the target first when the step is face. */
    private final class InputRequestFactory implements NewStepMessage {
        private final InputOptions options;
        /**
         * Aim point found in prepare for face and read by build; it stays null for other input
         * steps, so build adds no aim to them.
         */
        private double[] aim;

        InputRequestFactory(InputOptions options) {
            this.options = options;
        }

        @Override
        public void prepare(MinecraftServer server, EntityPlayerMP player, LogRecord record) throws CommandException {
            // prepare runs in sendNewStep, so a held face resolves its target when the hold ends,
            // not when the command ran.
            if ("face".equals(options.getStep())) {
                aim = faceTarget(server, player, options, record);
            }
        }

        @Override
        public InputRequest build(String token, long requestTick, String forwardedBy) {
            InputRequest request = new InputRequest(options, token, requestTick).withForwardedBy(forwardedBy);
            if (aim != null) {
                // aim holds x, y and z in world coordinates, as faceTarget returns them.
                request.withAim(aim[0], aim[1], aim[2]);
            }
            return request;
        }
    }

    /** Builds a screen request; a screen step has no target to resolve, so there is nothing to prepare. */
    private static final class ScreenRequestFactory implements NewStepMessage {
        private final ScreenOptions options;

        ScreenRequestFactory(ScreenOptions options) {
            this.options = options;
        }

        @Override
        public void prepare(MinecraftServer server, EntityPlayerMP player, LogRecord record) {
            // nothing to prepare
        }

        @Override
        public ScreenRequest build(String token, long requestTick, String forwardedBy) {
            return new ScreenRequest(options, token, requestTick).withForwardedBy(forwardedBy);
        }
    }

    /**
     * Resolves the {@code face} target to a world aim point and logs what was
     * chosen.
     */
    private double[] faceTarget(MinecraftServer server, EntityPlayerMP player, InputOptions options, LogRecord record)
            throws CommandException {
        // A block target needs no entity lookup; only whether its position is loaded is checked.
        if (options.isFaceBlock()) {
            // a block that is not loaded is no target
            BlockPos pos = new BlockPos(options.getBlockX(), options.getBlockY(), options.getBlockZ());
            if (!access.isBlockLoaded(player, pos)) {
                // refuseNoTarget always throws, so the lines below run only for a loaded block.
                refuseNoTarget(player, record, 0);
            }
            record.add("target", "block");
            record.addBlockPos("target", pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            return options.blockAimPoint();
        }
        List<Entity> found = access.loadedTargets(server, player, options.getName());
        // Zero and several matches are both refused as noTarget, with the count in matched;
        // expectedTarget, by contrast, tells the ambiguous case apart.
        if (found.size() != 1) {
            refuseNoTarget(player, record, found.size());
        }
        Entity entity = found.get(0);
        ResourceLocation type = EntityList.func_191301_a(entity);
        record.add("target", "entity");
        record.add("entityUuid", entity.func_110124_au().toString());
        // Falls back to the Java class name when the entity has no registry key.
        record.add("entityType", type == null ? entity.getClass().getSimpleName() : type.toString());
        // eye height from the entity itself
        return new double[]{entity.field_70165_t, entity.field_70163_u + entity.func_70047_e(), entity.field_70161_v};
    }

    /**
     * Refuses a `face` whose target is not exactly one loaded entity or a
     * loaded block.
     */
    private static void refuseNoTarget(EntityPlayerMP player, LogRecord record, int matched) throws CommandException {
        refuseTarget(player, record, matched, REASON_NO_TARGET, KEY_NO_TARGET);
    }

    /**
     * Refuses a step whose target could not be used, logging how many matches
     * the server found.
     */
    private static void refuseTarget(EntityPlayerMP player, LogRecord record, int matched, String reason, String key)
            throws CommandException {
        // requestTick here is the current world time, which for a step refused after a hold is
        // later than the Outgoing's request tick.
        record.add("action", "refused");
        record.add("result", "refused");
        record.add("reason", reason);
        record.add("matched", matched);
        record.add("requestTick", player.field_70170_p.func_82737_E());
        ToolkitLog.write(record);
        // Always throws, so every caller treats the call as the end of the step.
        throw new CommandException(key, player.func_70005_c_());
    }

    /** The shared input and screen steps: check, resolve, dispatch. */
    private void executeNewStep(MinecraftServer server, ICommandSender sender, ClientStepTarget target,
            ClientStepRoute route, List<String> words, NewStepMessage message) throws CommandException {
        EntityPlayerMP player = target.player;
        String step = route.step;
        BundleExecution run = waitingRun(player, route);
        // the gate decides before anything goes on the wire
        refuseIfNeeded(player, route.gateStep(false));
        // face with expect needs toolkit 1.10.0 on the client
        ClientRequestGate.Facts facts = access.facts(player, step);
        // Example: a face with expect and hello version 1.9.3 or no hello at all is refused here,
        // before the gate's facts are used again.
        String expectRefusal = expectRefusal(route, facts.helloVersion);
        if (expectRefusal != null) {
            String detail = player.func_70005_c_() + " (client toolkit "
                    + (facts.helloVersion == null ? "none" : facts.helloVersion) + ", face with expect needs 1.10.0)";
            ToolkitLog.error("Face with expect needs a newer toolkit on the client", detail);
            throw new CommandException(expectRefusal, detail);
        }
        // Resolving expect before anything is sent lets a missing or ambiguous target fail the
        // command itself rather than a later held send.
        String[] expected = expectedTarget(server, player, route, requestRecord(sender, player, target, step, words));

        Outgoing out = new Outgoing(target, route, player.field_70170_p.func_82737_E(), newToken(), expected);
        out.words = words;
        out.message = message;
        dispatch(server, sender, out, run);
    }

    /** Whether a step turns the player's view. */
    static boolean isTurn(String step) {
        // dispatch checks this only together with the INPUT kind.
        return "look".equals(step) || "face".equals(step);
    }

    /**
     * Sends now, or holds the send while a teleport of the player is pending
     * or an earlier send is still held.
     */
    private void dispatch(final MinecraftServer server, final ICommandSender sender, final Outgoing out,
            final BundleExecution run) throws CommandException {
        final EntityPlayerMP player = out.target.player;
        // Only a view-turning input step consults the teleport state; every other step gets null
        // and is held only behind an earlier held send of the same player.
        boolean turn = out.route.message == ClientStepRoute.Message.INPUT && isTurn(out.step);
        TeleportPending.State teleport = turn ? access.teleport(player) : null;
        // The request is marked before the send-or-hold choice, so both paths carry the mark.
        markIfRequest(sender, out.target, out.step, out.requestTick, out.token);
        // A send goes out now only if no teleport is pending and no earlier send for this player
        // is held, which keeps the player's sends in order.
        if (teleport != TeleportPending.State.PENDING
                && !DeferredSends.isHolding(player.func_110124_au())) {
            // heldForTeleport is null for a non-turn, HELD_UNKNOWN when the teleport state is
            // unknown, and 0 ticks otherwise.
            String held = !turn ? null
                    : teleport == TeleportPending.State.UNKNOWN ? HELD_UNKNOWN : "0";
            send(server, sender, player, out, held);
            // The run is told about the step and set waiting only after the request is on the
            // wire; the reply to the sender comes last.
            keepAndWait(server, run, out);
            Replies.send(sender, asked(out.step, out.route, out.target));
            return;
        }

        hold(server, sender, out, run, turn);
    }

    private void send(MinecraftServer server, ICommandSender stamp, EntityPlayerMP player, Outgoing out, String heldForTeleport)
            throws CommandException {
        // SCREEN and INPUT both reach the default branch.
        switch (out.route.message) {
            case LIFECYCLE:
                sendLifecycle(stamp, player, out, heldForTeleport);
                break;
            case PLAYER_ACTION:
                sendPlayerAction(stamp, player, out, heldForTeleport);
                break;
            default:
                sendNewStep(server, stamp, player, out, heldForTeleport);
                break;
        }
    }

    /**
     * Shared tail of the input and screen steps: builds the message, sends it,
     * logs the request and expects its outcome.
     */
    private void sendNewStep(MinecraftServer server, ICommandSender stamp, EntityPlayerMP player, Outgoing out,
            String heldForTeleport) throws CommandException {
        LogRecord record = requestRecord(stamp, player, out.target, out.step, out.words);
        addExpected(record, out.expected);
        // prepare may refuse a face target, which logs a refused record and throws before anything
        // is sent.
        out.message.prepare(server, player, record);
        record.add("heldForTeleport", heldForTeleport);
        addWait(record, out.route);
        record.add("requestTick", out.requestTick);

        // A false send result becomes a CLIENT_TOO_OLD refusal, which throws before the requested
        // record is written or the answer expected.
        if (!access.send(player, out.message.build(out.token, out.requestTick, out.target.forwardedBy))) {
            ClientRequestGate.Facts facts = access.facts(player, out.step);
            refuse(player, out.gateStep(), ClientRequestGate.Refusal.CLIENT_TOO_OLD, facts.helloVersion, facts.allowed);
        }
        ToolkitLog.write(record);
        // only a request that was actually sent is expected
        ClientCapabilities.expectAction(player, out.step, out.requestTick, out.token, out.target.forwardedBy);
    }

    /** What every input and screen step logs first. */
    private static LogRecord requestRecord(ICommandSender stamp, EntityPlayerMP player, ClientStepTarget target,
            String step, List<String> words) {
        LogRecord record = requested(stamp, player, target, step);
        StringBuilder options = new StringBuilder();
        // Word 0 is the step, so options joins the rest with single spaces: words look, 90, 10
        // give 90 10.
        for (int i = 1; i < words.size(); i++) {
            options.append(options.length() == 0 ? "" : " ").append(words.get(i));
        }
        record.add("options", options.toString());
        return record;
    }

    /** Holds the send until no teleport of the player is pending, then sends it. */
    private void hold(final MinecraftServer server, ICommandSender sender, final Outgoing out, final BundleExecution run,
            final boolean turn) {
        final EntityPlayerMP player = out.target.player;
        final UUID id = player.func_110124_au();
        final boolean inRun = run != null; // a bundle hears back itself
        final EntityPlayer asking = Senders.asPlayer(sender);
        // The requester is captured now because the callbacks run after the command has returned;
        // a non-player sender leaves it null.
        final UUID requester = asking == null ? null : asking.func_110124_au();
        // The request flag is likewise read at command time, for the late notice.
        final boolean request = QuietScope.isRequest();
        // Example: a forwarded look gives client for <player> look, an own step just client look.
        final String name = "client "
                + (out.target.isForwarded() ? "for " + player.func_70005_c_() + " " : "") + out.step;
        DeferredSends.Held held = DeferredSends.hold(id, turn, new DeferredSends.Send() {
            @Override
            public void send(int heldTicks) throws CommandException {
                // The player is looked up again by UUID, since the captured entity may be stale
                // after the hold.
                EntityPlayerMP now = access.online(server, id);
                if (now == null) { // logged off while we waited
                    throw new CommandException(KEY_NO_PLAYER, player.func_70005_c_());
                }
                // The gate is applied again with the client's current facts.
                refuseIfNeeded(now, out.gateStep());
                // The held send is stamped with the player rather than the original sender, and
                // the held tick count becomes heldForTeleport.
                ClientSubCommand.this.send(server, now, now, out, String.valueOf(heldTicks));
            }

            @Override
            public void notSent(DeferredSends.Held why) {
                if ("devtool.client.teleportPending".equals(why.getKey())) {
                    // the command already returned, so the refusal gets its own record
                    recordTeleportRefusal(server, id, player, out, why.getHeldTicks());
                }
                // A run learns the outcome through its wait, so only a send made outside a run
                // gets a late notice.
                if (!inRun) {
                    access.sayLate(server, requester, request, name, why.getKey());
                }
            }

            @Override
            public void dropped() {
                // A dropped hold is reported to the requester as targetLost, again only outside a
                // run.
                if (!inRun) {
                    access.sayLate(server, requester, request, name, "targetLost");
                }
            }
        });
        if (run != null) {
            try {
                // keep is evaluated now, so the step is reported to the run before the held send
                // goes out; the timeout comes from waitTicks, or from 0 when the route does not
                // wait.
                run.await(new TeleportHoldWait(held, keep(server, run, out), player.func_70005_c_(),
                                out.target.isForwarded(), out.step, out.requestTick),
                        TeleportHoldWait.timeoutFor(out.route.waits() ? out.route.wait.getWaitTicks() : 0));
            } catch (RuntimeException refused) {
                // the wait was not taken, so the hold must not be left behind
                DeferredSends.cancel(held);
                throw refused;
            }
        }
        // This reply is sent whether or not a run waits on the hold.
        Replies.send(sender, "[DevToolkit] Holding the " + out.step + " for " + out.target.whose()
                + " client until no teleport of the player is pending, at most "
                + DeferredSends.MAX_HOLD_TICKS + " ticks.");
    }

    /**
     * Records a held step refused because the teleport stayed pending. The
     * player is looked up again, since they may have logged off while the
     * hold ran.
     */
    private void recordTeleportRefusal(MinecraftServer server, UUID id, EntityPlayerMP asked, Outgoing out,
            int heldTicks) {
        EntityPlayerMP now = access.online(server, id);
        // Falls back to the originally asked player when they are offline, so the record can still
        // be written.
        EntityPlayerMP player = now == null ? asked : now;
        LogRecord record = requested(player, player, out.target, out.step);
        record.add("action", "refused");
        record.add("result", "refused");
        record.add("reason", "teleportPending");
        record.add("heldForTeleport", heldTicks);
        record.add("requestTick", out.requestTick);
        ToolkitLog.write(record);
    }

    /**
     * The current bundle run, or null; a step that waits is refused outside
     * a bundle.
     */
    private static BundleExecution waitingRun(EntityPlayerMP player, ClientStepRoute route) throws CommandException {
        // Fetched for every step; a step that does not wait gets null outside a bundle and goes
        // on.
        BundleExecution run = Bundles.scheduler().getCurrentExecution();
        if (route.waits() && run == null) {
            refuseOutsideBundle(player, route.step);
        }
        return run;
    }

    /**
     * The refusal key for {@code face} with {@code expect} when the client's
     * toolkit is unknown or older than 1.10.0; null otherwise.
     */
    static String expectRefusal(ClientStepRoute route, String helloVersion) {
        // True only for face with a non-empty expect and a hello version that is missing or below
        // 1.10.0; look with expect, or face with 1.10.0, gives null.
        return ("face".equals(route.step) && !route.wait.getExpect().isEmpty())
                && !(helloVersion != null && ToolkitChannel.atLeast(helloVersion, ToolkitChannel.VERSION_1_10_0))
                ? KEY_EXPECT_NEEDS_NEW_CLIENT : null;
    }

    /** Refuses a client wait that has no bundle to belong to. */
    private static void refuseOutsideBundle(EntityPlayerMP player, String step) throws CommandException {
        ToolkitLog.error("A client wait needs a bundle (" + step + ")", player.func_70005_c_());
        throw new CommandException(KEY_WAIT_OUTSIDE_BUNDLE, player.func_70005_c_());
    }

    /**
     * Resolves {@code expect} against the loaded entities and returns the one
     * entity's UUID and type, null when nothing is expected, or refuses.
     */
    private String[] expectedTarget(MinecraftServer server, EntityPlayerMP player, ClientStepRoute route,
            LogRecord record) throws CommandException {
        // No expect means no lookup and a null result, which addExpected and keep both accept.
        if (route.wait.getExpect().isEmpty()) {
            return null;
        }
        List<Entity> found = access.loadedTargets(server, player, route.wait.getExpect());
        if (found.size() != 1) {
            // Zero matches give noTarget and two or more give ambiguousTarget, each with its count
            // in matched.
            refuseTarget(player, record, found.size(),
                    found.isEmpty() ? REASON_NO_TARGET : REASON_AMBIGUOUS_TARGET,
                    found.isEmpty() ? KEY_NO_TARGET : KEY_AMBIGUOUS_TARGET);
        }
        Entity entity = found.get(0);
        ResourceLocation type = EntityList.func_191301_a(entity);
        return new String[] {entity.func_110124_au().toString(),
                type == null ? entity.getClass().getSimpleName() : type.toString()};
    }

    /** Adds the expected entity's fields, when one is expected. */
    private static void addExpected(LogRecord record, String[] expected) {
        if (expected != null) {
            record.add("expectUuid", expected[0]);
            record.add("expectType", expected[1]);
        }
    }

    /** A wait is part of what was asked for, so it is part of what the record states. */
    private static void addWait(LogRecord record, ClientStepRoute route) {
        // Both fields are logged together, only when the route waits.
        if (route.wait.waits()) {
            record.add("wait", route.wait.getWait());
            record.add("waitTicks", route.wait.getWaitTicks());
        }
    }

    private void keepAndWait(MinecraftServer server, BundleExecution run, Outgoing out) {
        WaitCondition wait = keep(server, run, out);
        // keep returns null without a run, so run is never null when await is called here.
        if (wait != null) {
            run.await(wait, out.route.wait.getWaitTicks());
        }
    }

    /**
     * Reports the sent step to the bundle run and returns the condition the
     * run waits on, or null when there is no run or no wait.
     */
    private WaitCondition keep(MinecraftServer server, BundleExecution run, Outgoing out) {
        ClientStepRoute route = out.route;
        // Without a run, or for a route not kept in the run, nothing is reported and nothing is
        // waited on.
        if (run == null || !route.keptInRun()) {
            return null;
        }
        EntityPlayerMP player = out.target.player;
        // The report stores the answer key and whether the route holds an input; executeAwait
        // later asks ClientReports for the latest hold by input.
        ClientReports.sent(run, player.func_110124_au(), player.func_70005_c_(), out.target.isForwarded(),
                out.answerKey(), out.step, out.requestTick, route.heldInput(),
                out.expected == null ? null : out.expected[0]);
        if (!route.waits()) {
            return null;
        }
        if (!route.wait.waitsForServer()) {
            // A client-side wait matches the reply by answer key and the wait value, started or
            // done.
            return ClientActionWait.forToken(player.func_110124_au(), out.answerKey(),
                    route.wait.getWait(), null);
        }
        // the server-seen waits look the player up again by UUID
        Function<UUID, EntityPlayerMP> players = new Function<UUID, EntityPlayerMP>() {
            @Override
            public EntityPlayerMP apply(UUID id) {
                return access.online(server, id);
            }
        };
        if (route.message == ClientStepRoute.Message.PLAYER_ACTION) {
            // A player action the server must see is checked by the selected slot; any other kind
            // is checked by the player's rotation.
            return ServerSeenWait.forSlot(player.func_110124_au(), out.answerKey(), route.action.getSlot(), players);
        }
        return ServerSeenWait.forRotation(player.func_110124_au(), out.answerKey(), players);
    }

    private static void markIfRequest(ICommandSender sender, ClientStepTarget target, String step, long requestTick,
            String token) {
        // The requester is null for a non-player sender, and the player name is passed only for a
        // forwarded step.
        EntityPlayer requester = Senders.asPlayer(sender);
        InboxClientFailures.markIfRequest(target.player.func_110124_au(), step, requestTick, token,
                requester == null ? null : requester.func_110124_au(),
                target.isForwarded() ? target.player.func_70005_c_() : null);
    }

    private static String asked(String step, ClientStepRoute route, ClientStepTarget target) {
        // Example: wait done with waitTicks 40 appends Waiting up to 40 ticks for it to be done; a
        // server-seen wait says done and seen by the server instead.
        String until = route.wait.waitsForServer()
                ? "done and seen by the server" : route.wait.getWait();
        return "[DevToolkit] Asked " + target.whose() + " client to " + step + "."
                + (route.wait.waits() ? " Waiting up to " + route.wait.getWaitTicks() + " ticks for it to be "
                + until + "." : "");
    }

    /**
     * Waits for the most recent hold of an input on the addressed client in
     * this bundle to end, or reports that there is none to await.
     */
    private static void executeAwait(ICommandSender sender, ClientStepTarget target, String[] args)
            throws CommandException {
            EntityPlayerMP player = target.player;
            String[] words = args.clone();
            // Only the step word is lower-cased; the options keep their case for parseAwait.
            words[0] = words[0].toLowerCase(Locale.ROOT);
            ClientWaitOptions.Await await = ClientWaitOptions.parseAwait(words);
            if (await == null) {
                throw new WrongUsageException("/devtool client [for <player>] await <use|attack|binding> [waitTicks]");
            }
            BundleExecution run = Bundles.scheduler().getCurrentExecution();
            if (run == null) {
                // refuseOutsideBundle always throws, so run is non-null from here on.
                refuseOutsideBundle(player, "await");
            }
            // latestHold gives the token of the most recent hold of that input the run was told
            // about, or null.
            String token = ClientReports.latestHold(run, player.func_110124_au(), await.getInput());
            // The wait always targets done, that is, the end of the hold.
            ClientActionWait wait = token == null ? null
                    : ClientActionWait.forToken(player.func_110124_au(), token, "done",
                            await.getInput());
            if (wait == null) {
                ToolkitLog.error("No hold to await", await.getInput() + " (" + player.func_70005_c_() + ")");
                throw new CommandException("[DevToolkit] No hold of " + await.getInput() + " on "
                        + player.func_70005_c_() + "'s client was started in this bundle, so there is none to await "
                        + "(only the last " + ClientReports.MAX_STEPS + " steps a bundle sent are remembered).");
            }
            run.await(wait, await.getWaitTicks());
            Replies.send(sender, "[DevToolkit] Waiting up to " + await.getWaitTicks()
                    + " ticks for the hold of " + await.getInput() + " to end.");
    }

    /** Refuses before the wire when the client cannot take the step. */
    private void refuseIfNeeded(EntityPlayerMP player, ClientRequestGate.Step step) throws CommandException {
        // The facts are fetched by the gate step's own name, which for reconnect with logout can
        // differ from the route's step.
        ClientRequestGate.Facts facts = access.facts(player, step.name);
        ClientRequestGate.Refusal refusal = ClientRequestGate.refusal(step, facts);
        if (refusal != null) {
            refuse(player, step, refusal, facts.helloVersion, facts.allowed);
        }
    }

    private static void refuse(EntityPlayerMP player, ClientRequestGate.Step step, ClientRequestGate.Refusal refusal,
            String helloVersion, Boolean allowed) throws CommandException {
        Object[] arguments = ClientRequestGate.arguments(refusal, player.func_70005_c_(), helloVersion, step);
        // A NOT_ALLOWED refusal with no allowed flag at all gets no hello yet added to the log
        // detail.
        ToolkitLog.error(refusal.message + " (" + step.name + ")",
                arguments[0] + (refusal == ClientRequestGate.Refusal.NOT_ALLOWED && allowed == null ? " (no hello yet)" : ""));
        throw new CommandException(refusal.key, arguments);
    }

    private static LogRecord requested(ICommandSender sender, ClientStepTarget target, String step) {
        return requested(sender, target.player, target, step);
    }

    private static LogRecord requested(ICommandSender sender, EntityPlayerMP player, ClientStepTarget target, String step) {
        // Stamped from the sender and the session first, then the common fields, so every
        // requested or refused record of this command starts alike.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.CLIENT_ACTION), sender);
        SessionStamp.apply(record);
        record.add("action", "requested");
        record.add("player", player.func_70005_c_());
        ClientCapabilities.addIdentity(record, player);
        target.addTo(record);
        record.add("step", step);
        return record;
    }

    /**
     * Per-request random value echoed by the client, so a late reply from an
     * older request is told apart from the one being waited for: 32 hex digits
     * from a SecureRandom.
     */
    static String newToken() {
        StringBuilder out = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            // forDigit gives lowercase digits, so a token is 32 characters from 0-9 and a-f, 128
            // random bits.
            out.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return out.toString();
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        // After for, the second word completes to online player names.
        if (args.length == 2 && "for".equals(args[0].toLowerCase(Locale.ROOT))) {
            return CommandBase.func_71530_a(args, server.func_71213_z());
        }
        if (args.length >= 3 && "for".equals(args[0].toLowerCase(Locale.ROOT))) {
            // With for and a player given, completion restarts on the step words: for, <player>,
            // re completes as if re were the first word.
            return getTabCompletions(server, sender, Arrays.copyOfRange(args, 2, args.length));
        }
        // The first word offers every step, for and await; the input and screen lists are merged
        // without repeats, while the first two lists are added as they are.
        if (args.length <= 1) {
            List<String> steps = new ArrayList<>(ClientActionRequest.STEPS);
            steps.add("for");
            steps.addAll(PlayerActionOptions.STEPS);
            steps.add("await");
            for (String step : InputOptions.STEPS) {
                if (!steps.contains(step)) {
                    steps.add(step);
                }
            }
            for (String step : ScreenOptions.STEPS) {
                if (!steps.contains(step)) {
                    steps.add(step);
                }
            }
            return CommandBase.func_175762_a(args, steps);
        }
        // Options beyond the step word get no completions.
        return Collections.emptyList();
    }

    /** Builds the message of an input or screen step. */
    private interface NewStepMessage {
        /**
         * sendNewStep calls prepare before build on the same factory, so build can use what
         * prepare found.
         */
        void prepare(MinecraftServer server, EntityPlayerMP player, LogRecord record) throws CommandException;

        IMessage build(String token, long requestTick, String forwardedBy);
    }
}
