package com.veldemex.agenttesttoolkit.bundle;

import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.lang.reflect.Field;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandListener;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.rcon.RConConsoleSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.CommandBlockBaseLogic;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Makes {@link QuietScope} effective where it is consumed: an {@link ICommandListener} that a quiet
 * bundle installs as the game's output target for the duration of its dispatch.
 *
 * <p>Command feedback reaches the game's {@link ICommandListener} through the static slot in
 * {@link CommandBase}. This listener is installed there for the whole dispatch and the original is put
 * back afterwards, even when the dispatch throws. While the current run is quiet, the lines the game would
 * have delivered are counted and reported to {@link QuietScope#suppress} instead of being sent; otherwise
 * the notification is handed on to the original listener.
 */
public final class QuietListener implements ICommandListener {

    /** The SRG name of {@code CommandBase}'s static listener field. */
    private static final String LISTENER_FIELD = "field_71533_a";

    private final Server game;
    /** The listener the game had installed, put back once the action has run. */
    private final ICommandListener replaced;

    /**
     * A fresh listener per dispatch; replaced is whatever held the slot at install time.
     */
    QuietListener(Server game, ICommandListener replaced) {
        this.game = game;
        this.replaced = replaced;
    }

    /**
     * Runs {@code action} with this listener installed as the game's output target. When the listener slot
     * cannot be reached, the action simply runs with the listener it always had.
     */
    public static <T> T during(MinecraftServer server, Action<T> action) throws CommandException {
        // Probed at most once per class load; see gameSlot.
        Slot slot = gameSlot();
        if (slot == null) {
            // No slot means no hook: do the work anyway; the failure was already logged once.
            return action.run();
        }
        return during(slot, server, action);
    }

    /**
     * The hook itself, against an explicit {@code slot}, so it can be exercised without reflection.
     * Installing is reversed even when {@code action} throws.
     */
    static <T> T during(Slot slot, MinecraftServer server, Action<T> action) throws CommandException {
        // Captured before the swap. With nested dispatches, the inner listener's replaced is the
        // outer QuietListener, so non-quiet notifications pass down the chain.
        ICommandListener original = slot.get();
        // game is null when no server was given.
        slot.set(new QuietListener(server == null ? null : new GameServer(server), original));
        try {
            return action.run();
        } finally {
            // Restore on the failure path as well as the success path.
            slot.set(original);
        }
    }

    /**
     * The game's listener slot as an object, probed once. If the field cannot be found, that is logged
     * once and every later call returns {@code null}.
     */
    private static Slot gameSlot() {
        // The volatile field is read once into a local. Two threads may both probe, and each
        // stores an equivalent slot.
        Slot known = gameSlot;
        if (known == null && !slotUnavailable) {
            try {
                final Field field = ObfuscationReflectionHelper.findField(CommandBase.class, LISTENER_FIELD);
                known = new Slot() {
                    public ICommandListener get() {
                        try {
                            return (ICommandListener) field.get(null);
                        } catch (IllegalAccessException absent) {
                            // Slot.get declares no checked exception, so access failure is
                            // rethrown unchecked.
                            throw new IllegalStateException(absent);
                        }
                    }

                    public void set(ICommandListener listener) {
                        // Writes through the game's own static setter rather than the reflected
                        // field.
                        CommandBase.func_71529_a(listener);
                    }
                };
                gameSlot = known;
                return known;
            } catch (RuntimeException absent) {
                // Set before logging, so later calls skip the probe and the error is logged only
                // once.
                slotUnavailable = true;
                ToolkitLog.error("Quiet bundles cannot reach the command listener; command feedback stays in chat",
                        absent.toString());
            }
        }
        return known;
    }

    private static volatile Slot gameSlot;
    private static volatile boolean slotUnavailable;

    /**
     * The one place the listener slot is read or written -- see {@link QuietListener#gameSlot}.
     */
    interface Slot {
        ICommandListener get();

        void set(ICommandListener listener);
    }

    /**
     * Runs one dispatched command and returns its result.
     */
    public interface Action<T> {
        T run() throws CommandException;
    }

    /**
     * What the interception needs to know about a running server, and nothing more.
     */
    interface Server {
        boolean broadcastConsoleToOps();

        boolean broadcastRconToOps();

        /** Counts operators other than {@code sender} that would have had this command fed back to them. */
        int otherOperators(ICommandSender sender, ICommand command);

        boolean rule(String name);

        void log(ITextComponent line);
    }

    @Override
    public void func_152372_a(ICommandSender sender, ICommand command, int flags, String translationKey, Object... args) {
        // With no earlier listener, a non-quiet notification is dropped.
        if (!QuietScope.isQuiet()) {
            // Not quiet: hand the notification on to the listener that was installed before.
            if (replaced != null) {
                replaced.func_152372_a(sender, command, flags, translationKey, args);
            }
            return;
        }
        // Mirrors the game's own notification logic so the lines it would have delivered can be counted
        // instead of sent; the admin log line and the console's own line are still written.
        ITextComponent admin = new TextComponentTranslation("chat.type.admin",
                new Object[] { sender.func_70005_c_(), new TextComponentTranslation(translationKey, args) });
        admin.func_150256_b().func_150238_a(TextFormatting.GRAY);
        admin.func_150256_b().func_150217_b(Boolean.TRUE);
        int lines = 0;
        // Console and RCON senders reach other operators only when the matching broadcast setting
        // is on.
        boolean console = sender instanceof MinecraftServer || sender instanceof RConConsoleSource;
        boolean consoleToOps = (sender instanceof MinecraftServer && game.broadcastConsoleToOps())
                || (sender instanceof RConConsoleSource && game.broadcastRconToOps());
        // Lines to other operators are counted only when the sender's own feedback check passes.
        if (sender.func_174792_t_() && (!console || consoleToOps)) {
            lines += game.otherOperators(sender, command);
        }
        if (!(sender instanceof MinecraftServer) && game.rule("logAdminCommands")) {
            // A log line rather than chat output, so it is written and not counted.
            game.log(admin);
        }
        boolean feedback = game.rule("sendCommandFeedback");
        // A command block's own setting replaces the game rule for that block.
        if (sender instanceof CommandBlockBaseLogic) {
            feedback = ((CommandBlockBaseLogic) sender).func_175571_m();
        }
        // The server as sender still receives its line directly, and that line is not counted.
        if (sender instanceof MinecraftServer) {
            sender.func_145747_a(new TextComponentTranslation(translationKey, args));
        } else if ((flags & 1) != 1 && feedback) {
            // Flag bit 1 withholds the line from the sender itself; otherwise the sender's own line counts.
            lines++;
        }
        // lines may be 0. The run is still treated as quiet, but no count is passed on.
        QuietScope.suppress(lines);
    }

    /**
     * The interception bound to the running server.
     */
    private static final class GameServer implements Server {

        private final MinecraftServer server;

        GameServer(MinecraftServer server) {
            this.server = server;
        }

        public boolean broadcastConsoleToOps() {
            return server.func_183002_r();
        }

        public boolean broadcastRconToOps() {
            return server.func_181034_q();
        }

        public int otherOperators(ICommandSender sender, ICommand command) {
            // With no player list there is no one to count.
            if (server.func_184103_al() == null) {
                return 0;
            }
            int operators = 0;
            for (EntityPlayer player : server.func_184103_al().func_181057_v()) {
                // The sender is skipped by identity. Each counted player must pass both the
                // operator check and the command's permission check.
                if (player != sender && server.func_184103_al().func_152596_g(player.func_146103_bH())
                        && command.func_184882_a(server, sender)) {
                    operators++;
                }
            }
            return operators;
        }

        public boolean rule(String name) {
            // Game rules are read from the first world only. With no worlds, every rule reads
            // false.
            return server.field_71305_c != null && server.field_71305_c.length > 0
                    && server.field_71305_c[0] != null
                    && server.field_71305_c[0].func_82736_K().func_82766_b(name);
        }

        public void log(ITextComponent line) {
            server.func_145747_a(line);
        }
    }
}
