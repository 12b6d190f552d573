package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.net.ToolkitChannel;
import com.veldemex.agenttesttoolkit.net.ToolkitNotice;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextFormatting;

/**
 * The one place a command failure goes: to the sender as red text, and — when the sender is a player — also as a
 * failure notice over {@link ToolkitChannel}.
 */
public final class FailureLine {

  private FailureLine() {}

  /**
   * Whether a sender of {@code senderClass} is a real player, and therefore has a player to receive a notice.
   */
  static boolean getsNotices(Class<?> senderClass) {
    // Tested with isAssignableFrom, so subclasses of EntityPlayerMP also receive notices.
    return EntityPlayerMP.class.isAssignableFrom(senderClass);
  }

  /**
   * Put a failure line in front of everything that should see it.
   *
   * @param sender the command sender; the chat line always goes here, and a player sender also gets the line as a
   *               failure notice.
   * @param line   the complete failure line; no prefix is added.
   */
  public static void announce(ICommandSender sender, String line) {
    announce(sender, line, noticesFor(sender));
  }

  /**
   * The injected form of {@link #announce}: the chat line is unconditional, and the notice goes only when {@code notices}
   * is non-null.
   */
  static void announce(ICommandSender sender, String line, NoticeSink notices) {
    // A null sender gets neither the chat line nor the notice.
    if (sender == null) return;
    TextComponentString text = new TextComponentString(line);
    text.func_150256_b().func_150238_a(TextFormatting.RED);
    sender.func_145747_a(text);
    // The notice carries the same line that went to chat.
    if (notices != null) notices.send(ToolkitNotice.failure(line));
  }

  /**
   * Where a failure's notice is delivered, or null when the sender is not a player — the console keeps the chat line
   * alone.
   */
  static NoticeSink noticesFor(ICommandSender sender) {
    if (sender == null || !getsNotices(sender.getClass())) return null;
    EntityPlayerMP player = (EntityPlayerMP) sender;
    // The sink holds the cast player, so the notice reaches that player even though announce only
    // sees the sender.
    return notice -> ToolkitChannel.send(notice, player);
  }

  /** Where a built notice goes — factored out so {@link #announce}'s own routing never needs a live {@link EntityPlayerMP}. */
  interface NoticeSink {
    void send(ToolkitNotice notice);
  }
}
