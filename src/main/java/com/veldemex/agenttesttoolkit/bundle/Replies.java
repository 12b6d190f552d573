package com.veldemex.agenttesttoolkit.bundle;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/**
 * The one path by which a command's reply reaches its sender.
 *
 * Each reply is one {@link ICommandSender#func_145747_a} call, unless the current run is quiet, in which
 * case {@link QuietScope#suppress} takes it instead.
 */
public final class Replies {

    /**
     * A failure's detail is cut at this length.
     */
    static final int MAX_FAILURE_DETAIL = 120;

    private Replies() {
    }

    /**
     * Sends {@code text} to {@code sender}, as a plain string.
     *
     * @throws NullPointerException when {@code sender} is null.
     */
    public static void send(ICommandSender sender, String text) {
        send(sender, new TextComponentString(text));
    }

    /**
     * Sends a component to {@code sender} rather than a string.
     */
    public static void send(ICommandSender sender, ITextComponent message) {
        if (sender == null) {
            throw new NullPointerException("a reply needs a sender");
        }
        // In a quiet run this reply counts as one suppressed line and is not sent.
        if (QuietScope.suppress(1)) {
            return;
        }
        sender.func_145747_a(message);
    }

    /**
     * One line naming what failed and its detail, truncated to {@link #MAX_FAILURE_DETAIL} characters;
     * an absent or empty detail reads as "failed".
     */
    public static String failureLine(String what, String failure) {
        // Both null and "" become "failed".
        String detail = failure == null || failure.isEmpty() ? "failed" : failure;
        if (detail.length() > MAX_FAILURE_DETAIL) {
            // A 200-character detail keeps its first 120 characters and gains "...", 123 in all.
            detail = detail.substring(0, MAX_FAILURE_DETAIL) + "...";
        }
        return "[DevToolkit] " + what + " failed: " + detail;
    }
}
