package com.veldemex.agenttesttoolkit.command;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.rcon.RConConsoleSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.CommandBlockBaseLogic;

/**
 * Which channel the command currently executing came in through. Classified
 * from the sender, unless an override is active (the inbox sets one for the
 * duration of a request it dispatches).
 */
public final class RunChannel {

    /**
     * A single static value shared by every sender; null means the channel is classified from the
     * sender.
     */
    private static String override;
    /** The dispatching request's id while an override set by
     *  {@link #during(String, String, Action)} is active; restored on exit. */
    private static String requestIdOverride;

    private RunChannel() {
    }

    /** The channel for {@code sender}: the active override if any, else
     *  the kind of sender. */
    public static String of(ICommandSender sender) {
        boolean player = sender instanceof EntityPlayer;
        boolean console = sender instanceof MinecraftServer || sender instanceof RConConsoleSource;
        boolean commandBlock = sender instanceof CommandBlockBaseLogic;
        return classify(override, player, console, commandBlock);
    }

    /** The classification rule, separated so it is testable without a server: an
     *  active override wins; otherwise the sender's kind decides, falling back to
     *  "other" for any unknown type. */
    static String classify(String override, boolean player, boolean console, boolean commandBlock) {
        if (override != null) {
            return override;
        }
        // The checks run in order, so a sender of more than one kind takes the first match:
        // player, then console, then command block.
        if (player) {
            return "chat";
        }
        if (console) {
            return "console";
        }
        if (commandBlock) {
            return "commandBlock";
        }
        return "other";
    }

    /**
     * Overrides the channel until {@link #restore(String)}; returns the
     * previous override.
     */
    static String push(String channel) {
        String previous = override;
        override = channel;
        return previous;
    }

    /** Restores the channel override saved by {@link #push}. */
    static void restore(String previous) {
        override = previous;
    }

    /** The id of the request currently dispatching, or {@code null}. */
    public static String requestId() {
        return requestIdOverride;
    }

    /**
     * {@link #during(String, Action)} that also publishes the dispatching
     * request's id, restoring the previous id on exit.
     */
    public static <T> T during(String channel, String requestId,
            Action<T> action) throws CommandException {
        // The outer id is saved first, so nested calls restore it rather than clearing it.
        String previous = requestIdOverride;
        requestIdOverride = requestId;
        try {
            return during(channel, action);
        } finally {
            requestIdOverride = previous;
        }
    }

    /**
     * Runs {@code action} with the channel overridden, restoring the previous
     * value on exit. Nesting-safe (saves and restores).
     */
    public static <T> T during(String channel, Action<T> action)
            throws CommandException {
        // The restore sits in a finally, so the previous channel returns even when the action
        // throws.
        String previous = push(channel);
        try {
            return action.run();
        } finally {
            restore(previous);
        }
    }

    /** A body to run under an override. */
    public interface Action<T> {

        T run() throws CommandException;
    }
}
