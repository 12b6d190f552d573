package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.inbox.HideSet;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;
import com.veldemex.agenttesttoolkit.net.ScreenshotReport;
import com.veldemex.agenttesttoolkit.net.ScreenshotRequest;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.wait.ClientReports;

import java.util.Arrays;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * `/devtool screenshot <label> [delayTicks] [player] [hide=<channels>]` asks a player's client to
 * save a labelled screenshot after a delay. The request is sent over the toolkit channel as a
 * {@link ScreenshotRequest}; the client answers with a {@link ScreenshotReport}, which
 * {@link ReportRecorder} turns into the server-side `screenshot` record with side:"SERVER". The
 * optional {@code hide=} parameter names HUD channels the client should hide in the picture.
 * <p>The immediate server reply only says that a request was sent, never that a file was saved.
 */
public final class ScreenshotSubCommand implements SubCommand {

    private static final String HIDE_PREFIX = "hide=";

    @Override
    public String getName() {
        return "screenshot";
    }

    @Override
    public String getDescription() {
        return "Ask a player's client to save a labelled screenshot after a delay";
    }

    @Override
    public String getUsage() {
        return "screenshot <label> [delayTicks] [player] [hide=chat|hud|toasts[,...]]";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // hide= arrives as the LAST parameter; strip it before the positional shape check so
        // `hide=` never eats the delay or the label.
        String hide = "";
        // With a single argument a trailing hide= token is not stripped; it stays the label and is
        // then refused by the label check.
        if (args.length > 1 && args[args.length - 1].startsWith(HIDE_PREFIX)) {
            hide = HideSet.canonical(args[args.length - 1].substring(HIDE_PREFIX.length()));
            // A hide= list that canonicalises to null or to nothing is a usage error, never
            // silently sent as a plain request.
            if (hide == null || "".equals(hide)) {
                throw new WrongUsageException("/devtool " + getUsage());
            }
            // Drops only the hide= token, so "shot 20 Steve hide=chat" leaves three positional
            // arguments.
            args = java.util.Arrays.copyOf(args, args.length - 1);
        }
        // After stripping, only label, delay and player remain: one to three positional arguments.
        if (args.length < 1 || args.length > 3) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        String label = args[0];
        if (!ScreenshotRequest.isValidLabel(label)) {
            ToolkitLog.error("Screenshot label refused", label);
            throw new CommandException(
                    "[DevToolkit] A screenshot label is 1 to 48 letters, digits, '_' or '-'.");
        }
        // The delay is parsed as a whole number from 0 to 600 ticks (30 seconds at 20 ticks per
        // second); anything else makes the command fail.
        int delayTicks = args.length >= 2 ? CommandBase.func_175764_a(args[1], 0, ScreenshotRequest.MAX_DELAY_TICKS) : 0;

        EntityPlayerMP target;
        if (args.length == 3) {
            target = CommandBase.func_184888_a(server, sender, args[2]);
        } else {
            EntityPlayer self = Senders.asPlayer(sender);
            if (!(self instanceof EntityPlayerMP)) {
                throw new CommandException("[DevToolkit] screenshot needs a player: "
                        + "name one, or run it as a player.");
            }
            target = (EntityPlayerMP) self;
        }
        // The channel check comes first, so a client without the toolkit gets the plain no-client
        // refusal rather than the version one.
        if (!ToolkitChannel.canReceive(target)) {
            ToolkitLog.error("Screenshot target has no toolkit", target.func_70005_c_());
            throw new CommandException("devtool.screenshot.noClient",
                    new Object[] {target.func_70005_c_()});
        }
        // hide= needs a client toolkit new enough to honour it; plain requests have no version gate.
        Object[] tooOld = tooOld(target.func_70005_c_(),
                ClientCapabilities.helloVersion(target), hide);
        // A non-null result holds the message arguments and is shown under the same no-client key.
        if (tooOld != null) {
            ToolkitLog.error("Screenshot hide needs a newer toolkit on the client",
                    String.valueOf(tooOld[0]));
            throw new CommandException("devtool.screenshot.noClient", tooOld);
        }
        // The same tick is handed to ClientReports below for a pending bundle wait.
        long requestTick = target.field_70170_p.func_82737_E();
        // The client sends label and requestTick back in its report; with the player's uuid they
        // match the report to this request's pending wait.
        ScreenshotRequest request = new ScreenshotRequest(label, delayTicks, requestTick, hide);
        ToolkitChannel.send(request, target);

        // This "requested" record is written on every successful send; the "saved" or "failed"
        // record is a separate one, written when the report arrives.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SCREENSHOT), sender);
        SessionStamp.apply(record);
        record.add("action", "requested");
        record.add("label", label);
        record.add("delayTicks", delayTicks);
        record.add("target", target.func_70005_c_());
        record.add("requestTick", requestTick);
        // Where the picture is expected to land; the image itself never enters a record.
        record.add("file", "screenshots/" + request.fileName());
        // The hide field appears only when channels were actually requested.
        if (!"".equals(hide)) {
            record.add("hide", hide);
        }
        ToolkitLog.write(record);
        // Inside a bundle run, register the pending picture so the step can wait for the report.
        com.veldemex.agenttesttoolkit.bundle.BundleExecution run =
                com.veldemex.agenttesttoolkit.bundle.Bundles.scheduler().getCurrentExecution();
        // Outside a bundle run there is no current execution, and nothing waits for the report.
        if (run != null) {
            net.minecraft.entity.player.EntityPlayer self = Senders.asPlayer(sender);
            // The boolean is true when the sender is not a player or is a player other than the
            // target.
            com.veldemex.agenttesttoolkit.wait.ClientReports.requestedPicture(run,
                    target.func_110124_au(), target.func_70005_c_(),
                    self == null || !self.func_110124_au().equals(target.func_110124_au()),
                    label, requestTick);
        }
        // The reply confirms only that the request went out.
        Replies.send(sender, "[DevToolkit] Screenshot '" + label + "' requested from "
                + target.func_70005_c_() + (delayTicks > 0
                        ? " in " + delayTicks + " ticks." : "."));
    }

    /** Message key used when the target client cannot take the request. */
    public static final String KEY_NO_CLIENT = "devtool.screenshot." + "noClient";

    /** The gate, shared with {@code devtool run}: hide= refused for clients whose toolkit is
     *  too old (null = allowed). */
    static Object[] tooOld(String player, String helloVersion, String hide) {
        // A null minimum means this hide value needs no particular client version.
        int[] minimum = ClientRequestGate.hideVersion(hide);
        // A client that never reported a hello version is refused whenever a minimum applies.
        if (minimum == null
                || (helloVersion != null && ToolkitChannel.atLeast(helloVersion, minimum))) {
            return null;
        }
        return ClientRequestGate.versionArguments(player, helloVersion, minimum,
                "this screenshot");
    }

    /** Message key used when the client cannot report pictures back. */
    public static final String KEY_NO_REPORT = "devtool.screenshot.noReport";

    /** null = the client reports pictures back, else the refusal key. */
    static String reportRefusal(String helloVersion) {
        // A null or older hello version fails this check and yields the refusal key.
        return ToolkitChannel.readsNoticesAndSendsReports(helloVersion) ? null : KEY_NO_REPORT;
    }

    /**
     * Consumes {@link ScreenshotReport} on the server: emits the `screenshot` record with
     * side:"SERVER" (saved or failed) and completes a pending picture wait.
     */
    public static final class ReportRecorder implements ToolkitChannel.ReportReceiver {
        @Override
        public void receive(EntityPlayerMP player, ScreenshotReport report) {
            LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SCREENSHOT), player);
            SessionStamp.apply(record);
            record.add("side", "SERVER");
            // Every report yields a record, whether the picture was saved or not.
            record.add("action", report.isSaved() ? "saved" : "failed");
            record.add("player", player.func_70005_c_());
            record.add("label", report.getLabel());
            record.add("requestTick", report.getRequestTick());
            record.add("file", report.getFile());
            record.add("frameClientTick", report.getFrameClientTick());
            record.add("reason", report.getReason());
            ToolkitLog.write(record);
            // The record is written before the wait is completed, so the log already holds it when
            // a waiting step resumes.
            com.veldemex.agenttesttoolkit.wait.ClientReports.pictureReported(
                    player.func_110124_au(), report.getLabel(), report.getRequestTick(),
                    report.isSaved(), report.getFile(), report.getFrameClientTick(),
                    report.getReason());
        }
    }
}
