package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.bundle.QuietScope;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;
import com.veldemex.agenttesttoolkit.net.PromptPanelMessage;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;
import com.veldemex.agenttesttoolkit.wait.OperatorCheckpoints;
import com.veldemex.agenttesttoolkit.wait.PromptPanels;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.SoundEvents;
import net.minecraft.network.play.server.SPacketTitle;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * {@code /devtool checkpoint}: the bundle's signal to the human operator.
 *
 * <ul>
 *   <li>{@code arm <label> [timeoutTicks]} arms a checkpoint (default timeout 1200 ticks, maximum
 *       12000) and shows the operator a READY? prompt: a prompt panel when the client reads the
 *       panel messages, the title otherwise. The arm refuses while another checkpoint is armed.
 *       Inside a bundle the step waits until the ack or the timeout; outside a bundle nothing
 *       waits.</li>
 *   <li>{@code cue <label> [chat|actionbar|title|panel] [sound]} shows the label to the operator,
 *       optionally with a sound, without blocking the caller. {@code panel} needs toolkit
 *       {@link ToolkitChannel#VERSION_1_9_0} on the client; other clients get the actionbar
 *       instead.</li>
 *   <li>{@code ack} clears the armed (or cued) checkpoint, hides the prompt panels and records the
 *       latency. When an operator is bound, only that operator may acknowledge.</li>
 * </ul>
 */
public final class CheckpointSubCommand implements SubCommand {

    /**
     * Used only for tab completion of the first argument.
     */
    private static final List<String> ACTIONS = Arrays.asList("arm", "cue", "ack");
    /** The form shown as a prompt panel; the operator's client must read the panel messages. */
    static final String PANEL = "panel";
    /**
     * The cue options accepted by name. Any other word except "sound" is a usage error.
     */
    private static final List<String> FORMS = Arrays.asList("chat", "actionbar", "title", PANEL);

    /** The form a cue falls back to when the operator's client cannot read panels. */
    static final String OLDER_CUE_FORM = "actionbar";

    /** The form an arm falls back to when the operator's client cannot read panels. */
    static final String OLDER_ARM_FORM = "title";

    /** The line naming how the operator answers, the same whichever form shows the label. */
    static final String ACK_LINE = "Type /devtool checkpoint ack";

    /** The timeout an arm waits for when none is named: 1200 ticks. */
    public static final int DEFAULT_ARM_TIMEOUT_TICKS = 1200;

    /** The longest an arm may wait for, in ticks. */
    public static final int MAX_ARM_TIMEOUT_TICKS = 12000;

    /** The panel duration passed for a cue; the ack hides the panel. */
    static final int CUE_PANEL_TICKS = 0;

    /**
     * Labels up to this length (inclusive) are shown as the title itself; longer ones go in the
     * subtitle under a short heading.
     */
    static final int MAX_TITLE_LABEL_LENGTH = 12;

    @Override
    public String getName() {
        return "checkpoint";
    }

    @Override
    public String getDescription() {
        return "Cue the operator, wait for their acknowledgement, and record the timing";
    }

    @Override
    public String getUsage() {
        return "checkpoint <arm <label> [timeoutTicks] | cue <label> "
                + "[chat|actionbar|title|panel] [sound] | ack>";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        if (args.length == 0) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if ("arm".equals(action)) {
            arm(server, sender, args);
        } else if ("cue".equals(action)) {
            cue(server, sender, args);
        } else if ("ack".equals(action)) {
            ack(server, sender);
        } else {
            throw new WrongUsageException("/devtool " + getUsage());
        }
    }

    private void arm(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        if (args.length < 2) {
            throw new WrongUsageException("/devtool checkpoint arm <label> [timeoutTicks]");
        }
        String label = args[1];
        // A named timeout must lie in 1..12000. Without one the arm waits 1200 ticks.
        int timeout = args.length > 2 ? CommandBase.func_175764_a(args[2], 1, MAX_ARM_TIMEOUT_TICKS)
                : DEFAULT_ARM_TIMEOUT_TICKS;
        // The target may be null, for example from the console with no bound operator online. The
        // arm is still recorded, but nothing is shown.
        EntityPlayerMP target = cueTarget(server, sender);
        UUID targetId = target == null ? null : target.func_110124_au();
        // With a target, presence is checked by UUID against the online player list on each call,
        // so a disconnect is noticed. Without a target no supplier is passed.
        BooleanSupplier present = targetId == null ? null
                : () -> server.func_184103_al().func_177451_a(targetId) != null;
        long worldTick = RecordContext.worldTick(sender);
        OperatorCheckpoints.Armed armed =
                OperatorCheckpoints.arm(label, worldTick, present, QuietScope.isQuiet());
        if (armed == null) {
            ToolkitLog.error("Checkpoint arm refused, one is already armed",
                    label + " while " + OperatorCheckpoints.getArmed().getLabel()
                            + " is armed");
            throw new CommandException("[DevToolkit] A checkpoint is already armed: "
                    + OperatorCheckpoints.getArmed().getLabel()
                    + ". Acknowledge it first.");
        }
        // An arm never names a form, so it shows the panel when the client reads panels, and the
        // title otherwise.
        String form = formFor(null, ClientCapabilities.helloVersion(target), OLDER_ARM_FORM);
        LogRecord record = begin(sender, "arm", label);
        record.add("armedTick", worldTick);
        record.add("timeoutTicks", timeout);
        record.add("form", form);
        if (target != null) {
            record.add("operator", target.func_70005_c_());
        }
        // The record is written before the prompt is shown, so it exists even if the send fails.
        ToolkitLog.write(record);
        // token is the panel id when a panel was sent and null otherwise. The wait condition hides
        // exactly that panel.
        String token = show(target, label, form, true, "READY? " + ACK_LINE, timeout);
        BundleExecution execution = Bundles.scheduler().getCurrentExecution();
        if (execution != null) {
            // Only inside a bundle does anything wait. Outside one, the checkpoint stays armed
            // until an ack.
            try {
                execution.await(new DisarmingCondition(armed, targetId, token), timeout);
            } catch (IllegalStateException alreadyWaiting) {
                // The execution could not take the wait: undo the arm and its panel.
                OperatorCheckpoints.disarm(armed);
                // Both the arm and the panel are undone before rethrowing, so a refused wait
                // leaves nothing armed to block the next arm.
                PromptPanels.hide(targetId, token);
                throw new CommandException("[DevToolkit] " + alreadyWaiting.getMessage());
            }
            Replies.send(sender, "[DevToolkit] Armed '" + label + "'. The bundle waits up to "
                    + timeout + " ticks for /devtool checkpoint ack.");
        } else {
            Replies.send(sender, "[DevToolkit] Armed '" + label
                    + "'. Outside a bundle nothing waits; ack still records the latency.");
        }
    }

    private void cue(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        if (args.length < 2) {
            throw new WrongUsageException(
                    "/devtool checkpoint cue <label> [chat|actionbar|title|panel] [sound]");
        }
        String label = args[1];
        String asked = null;
        boolean sound = false;
        // Options after the label may come in any order and may repeat. The last form named wins.
        for (int i = 2; i < args.length; i++) {
            String option = args[i].toLowerCase(Locale.ROOT);
            if (FORMS.contains(option)) {
                asked = option;
            } else if ("sound".equals(option)) {
                sound = true;
            } else {
                throw new WrongUsageException(
                        "/devtool checkpoint cue <label> [chat|actionbar|title|panel] [sound]");
            }
        }
        long worldTick = RecordContext.worldTick(sender);
        // The cue is recorded even when no target is online to see it.
        OperatorCheckpoints.cued(label, worldTick, QuietScope.isQuiet());
        EntityPlayerMP target = cueTarget(server, sender);
        // The asked form is passed here, so only "panel" can be downgraded, and then to the
        // actionbar.
        String form = formFor(asked, ClientCapabilities.helloVersion(target), OLDER_CUE_FORM);
        LogRecord record = begin(sender, "cue", label);
        record.add("cueTick", worldTick);
        record.add("form", form);
        record.add("sound", sound);
        if (target != null) {
            record.add("operator", target.func_70005_c_());
        }
        ToolkitLog.write(record);
        show(target, label, form, sound, null, CUE_PANEL_TICKS);
        // A panel the client cannot read falls back to the actionbar silently (formFor), which
        // would look like a cue that ignored its form: say so, and name the version that enables it.
        Replies.send(sender, "[DevToolkit] Cue '" + label + "' shown as " + form
                + (sound ? " with sound" : "")
                + (asked != null && !asked.equals(form)
                ? " (the panel needs toolkit "
                + ToolkitChannel.versionText(ToolkitChannel.VERSION_1_9_0) + " on the client)"
                : "")
                + ".");
    }

    private void ack(MinecraftServer server, ICommandSender sender) throws CommandException {
        OperatorBinding operator = ToolkitState.getOperator();
        EntityPlayerMP player = Senders.asServerPlayer(sender);
        // With an operator bound, a non-player sender such as the console can never acknowledge.
        // With none bound, any sender can.
        if (operator != null && (player == null
                || !operator.isPlayer(player.func_110124_au()))) {
            throw new CommandException("[DevToolkit] Only the bound operator, "
                    + operator.getName() + ", may acknowledge.");
        }
        long worldTick = RecordContext.worldTick(sender);
        // Null when nothing is armed or cued. That case is logged as an error and thrown.
        OperatorCheckpoints.Ack answered = OperatorCheckpoints.ack(worldTick);
        if (answered == null) {
            ToolkitLog.error("Checkpoint ack with nothing armed or cued");
            throw new CommandException("[DevToolkit] Nothing is armed or cued to acknowledge.");
        }
        LogRecord record = begin(sender, "ack", answered.label);
        record.add("askedTick", answered.askedTick);
        record.add("ackTick", answered.ackTick);
        record.add("latencyTicks", answered.latencyTicks());
        record.add("answered", answered.answeredArm ? "arm" : "cue");
        record.add("quiet", answered.allQuiet);
        ToolkitLog.write(record);
        // Hides every shown panel, not only those of this acknowledgement's sender.
        PromptPanels.hideAll();
        if (repliesToAck(answered)) {
            Replies.send(sender, "[DevToolkit] Acknowledged '" + answered.label + "' after "
                    + answered.latencyTicks() + " ticks.");
        }
    }

    /** Whether an acknowledgement gets a reply: not when everything it answered was quiet. */
    static boolean repliesToAck(OperatorCheckpoints.Ack answered) {
        return !answered.allQuiet;
    }

    private static EntityPlayerMP cueTarget(MinecraftServer server, ICommandSender sender) {
        OperatorBinding operator = ToolkitState.getOperator();
        if (operator != null) {
            // A bound operator who is online takes precedence over the sender. If the operator is
            // offline, the sender is used, which is null for a non-player sender.
            EntityPlayerMP bound = server.func_184103_al().func_177451_a(operator.getUuid());
            if (bound != null) {
                return bound;
            }
        }
        return Senders.asServerPlayer(sender);
    }

    /**
     * Decides what a cue or an arm actually shows: the asked form, unless it is the panel and the
     * target's client cannot read panels; with nothing asked (or an unreadable panel), the panel
     * when the client reads it, the given older form otherwise.
     */
    static String formFor(String asked, String helloVersion, String olderForm) {
        boolean panels = ToolkitChannel.readsNewMessages(helloVersion);
        // For example, asked "chat" gives chat on any client. Asked "panel" on a client that
        // cannot read panels gives the older form. With nothing asked, the client decides between
        // the panel and the older form.
        if (asked != null && (!PANEL.equals(asked) || panels)) {
            return asked;
        }
        return panels ? PANEL : olderForm;
    }

    /**
     * Delivers the cue or the arm's prompt in its chosen form, returning the panel id when one was
     * shown so the arm can clear exactly its own panel, and null for every other form or target.
     *
     * @param subtitle the arm's instruction to the operator, or null for a cue
     */
    private static String show(EntityPlayerMP target, String label, String form, boolean sound,
                               String subtitle, int panelTicks) {
        // Without a target nothing is shown or sounded, and no panel id is returned.
        if (target == null) {
            return null;
        }
        String token = null;
        TextComponentString text = new TextComponentString(label);
        // The label is gold and bold in every form that shows it as text.
        text.func_150256_b().func_150238_a(TextFormatting.GOLD).func_150227_a(true);
        if (PANEL.equals(form)) {
            token = showPanel(target, label, subtitle == null
                    ? Collections.<String>emptyList()
                    : Collections.singletonList(ACK_LINE), panelTicks);
        } else if (OLDER_ARM_FORM.equals(form)) {
            // 10 ticks fade in, 80 ticks shown, 20 ticks fade out.
            target.field_71135_a.func_147359_a(new SPacketTitle(10, 80, 20));
            // Short labels are the title itself; longer ones go in the subtitle under a heading,
            // with the instruction in chat.
            if (label.length() <= MAX_TITLE_LABEL_LENGTH) {
                // A label of 12 characters or fewer is the title itself. A 20-character label, for
                // example, goes in the subtitle under the heading instead.
                target.field_71135_a.func_147359_a(new SPacketTitle(SPacketTitle.Type.TITLE, text));
                if (subtitle != null) {
                    target.field_71135_a.func_147359_a(new SPacketTitle(SPacketTitle.Type.SUBTITLE,
                            new TextComponentString(subtitle)));
                }
            } else {
                TextComponentString heading = new TextComponentString(
                        subtitle == null ? "NOW" : "READY?");
                heading.func_150256_b().func_150238_a(TextFormatting.GOLD).func_150227_a(true);
                target.field_71135_a.func_147359_a(new SPacketTitle(
                        SPacketTitle.Type.TITLE, heading));
                target.field_71135_a.func_147359_a(new SPacketTitle(
                        SPacketTitle.Type.SUBTITLE, text));
                if (subtitle != null) {
                    target.func_145747_a(new TextComponentString("[DevToolkit] " + subtitle));
                }
            }
        } else if (OLDER_CUE_FORM.equals(form)) {
            // The label goes in the actionbar; an instruction, if any, follows in chat below.
            target.func_146105_b(text, true);
        } else {
            // Chat is the fallback for any form not matched above, "chat" included.
            target.func_145747_a(new TextComponentString("[DevToolkit] ").func_150257_a(text));
        }
        // The forms that do not show the instruction themselves get it as a chat line.
        if (subtitle != null && !OLDER_ARM_FORM.equals(form) && !PANEL.equals(form)) {
            target.func_145747_a(new TextComponentString("[DevToolkit] " + subtitle));
        }
        if (sound) {
            // Plays at the target's position with volume and pitch 1.0.
            target.field_70170_p.func_184148_a(null, target.field_70165_t, target.field_70163_u,
                    target.field_70161_v, SoundEvents.field_189107_dL, SoundCategory.MASTER, 1.0F, 1.0F);
        }
        return token;
    }

    /**
     * Sends a prompt panel and records it as shown only if the send went out. Null means the panel
     * was not sent and must not be treated as shown.
     */
    private static String showPanel(EntityPlayerMP player, String label,
                                    List<String> body, int ticks) {
        // The dashes of a random UUID are removed, leaving 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        // The label is capped at 128 characters.
        String shown = label.length() > PromptPanelMessage.MAX_LABEL
                ? label.substring(0, PromptPanelMessage.MAX_LABEL) : label;
        // A failed send returns before recording, so a panel that never reached the client is
        // never treated as shown.
        if (!ToolkitChannel.send(PromptPanelMessage.show(token, shown, body, ticks), player)) {
            return null;
        }
        PromptPanels.shown(player.func_110124_au(), token);
        return token;
    }

    /**
     * Clears one panel from a player, rescheduled onto the server thread when called from another.
     * Offline players are ignored.
     */
    public static void sendHide(UUID player, String token) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null) {
            return;
        }
        // Off the server thread the call is queued onto it and returns at once. The queued call
        // repeats the checks.
        if (!server.func_152345_ab()) {
            server.func_152344_a(() -> sendHide(player, token));
            return;
        }
        // The player list may be null, and an offline player gets nothing sent.
        EntityPlayerMP online = server.func_184103_al() == null ? null
                : server.func_184103_al().func_177451_a(player);
        if (online != null) {
            ToolkitChannel.send(PromptPanelMessage.hide(token), online);
        }
    }

    /** Drops a player's panels from the shown set when they disconnect. */
    public static final class PanelLogoutListener {
        @SubscribeEvent
        public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // Acts only when the player and the world are present and the world's field_72995_K
            // flag is false.
            if (event.player != null && event.player.field_70170_p != null
                    && !event.player.field_70170_p.field_72995_K) {
                PromptPanels.forget(event.player.func_110124_au());
            }
        }
    }

    private static LogRecord begin(ICommandSender sender, String action, String label) {
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.CHECKPOINT), sender);
        SessionStamp.apply(record);
        return record.add("action", action).add("label", label);
    }

    /**
     * Waits on the armed checkpoint; whenever the wait ends, for whatever reason, it disarms the
     * checkpoint and hides its panel.
     */
    private static final class DisarmingCondition implements WaitCondition {
        private final OperatorCheckpoints.Armed armed;
        private final UUID player;
        private final String panel;

        DisarmingCondition(OperatorCheckpoints.Armed armed, UUID player, String panel) {
            this.armed = armed;
            this.player = player;
            this.panel = panel;
        }

        @Override
        public Poll poll(int elapsedTicks) {
            return armed.poll(elapsedTicks);
        }

        @Override
        public String kind() {
            return armed.kind();
        }

        @Override
        public void ended() {
            // Runs however the wait ends, so the checkpoint never stays armed after its bundle
            // step.
            OperatorCheckpoints.disarm(armed);
            PromptPanels.hide(player, panel);
        }

        @Override
        public void describe(LogRecord record) {
            armed.describe(record);
        }
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        if (args.length <= 1) {
            return CommandBase.func_175762_a(args, ACTIONS);
        }
        // Forms are completed only as the third argument of a cue. Later positions and "sound" get
        // no completion.
        if (args.length == 3 && "cue".equalsIgnoreCase(args[0])) {
            return CommandBase.func_175762_a(args, FORMS);
        }
        return Collections.emptyList();
    }
}
