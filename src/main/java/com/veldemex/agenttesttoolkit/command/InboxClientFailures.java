package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.bundle.QuietScope;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.net.ClientActionReport;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Remembers the client actions an inbox request dispatched, so a refused or failed client report becomes a failure line
 * for the player who asked. Marks are removed when their report arrives, bounded per player, and dropped when the player
 * logs out.
 */
public final class InboxClientFailures implements ClientCapabilities.ReportListener {

  /** Marks kept per player; beyond this the oldest is dropped. */
  static final int MAX_MARKS = 16;

  /** Who gets a mark's failure line, and the name the line carries. */
  private static final class Mark {
    final UUID requester;
    final String name;

    Mark(UUID requester, String name) {
      this.requester = requester;
      this.name = name;
    }
  }

  /** A failure line and the player it goes to. */
  static final class Line {
    final UUID requester; // null = the reporting player
    final String text;

    Line(UUID requester, String text) {
      this.requester = requester;
      this.text = text;
    }
  }

  /** Player UUID to (action key to mark), insertion ordered so the bound drops the oldest. */
  private static final Map<UUID, LinkedHashMap<String, Mark>> MARKED = new ConcurrentHashMap<>();

  /**
   * Mark a client action dispatched while handling a request, so its eventual client report can be answered. Does
   * nothing outside a request.
   */
  public static void markIfRequest(UUID player, String step, long requestTick, String token,
      UUID requester, String forwardedTo) {
    if (player == null || !QuietScope.isRequest()) return;
    String requestKey = ClientCapabilities.answerKey(step, requestTick, token);
    // computeIfAbsent creates a player's map at most once, even when two marks race.
    LinkedHashMap<String, Mark> marks = MARKED.computeIfAbsent(player,
        id -> new LinkedHashMap<>());
    // Step click with forwardedTo null gives "client click"; with forwardedTo p it gives "client
    // for p click".
    String name = "client "
        + (forwardedTo == null ? "" : "for " + forwardedTo + " ") + step;
    synchronized (marks) {
      // Re-marking a key replaces its mark but keeps its old place in the order. Past MAX_MARKS
      // the oldest keys go first, so a 17th mark drops the first.
      marks.put(requestKey, new Mark(requester, name));
      while (marks.size() > MAX_MARKS) marks.remove(marks.keySet().iterator().next());
    }
  }

  /**
   * The failure a report owes, or null when there is nothing to say. {@code "started"} and {@code "left"} reports keep
   * the mark; any other report removes it, and only {@code "refused"} and {@code "failed"} produce a line.
   */
  static Line lineFor(UUID player, ClientActionReport report) {
    Mark mark;
    String result = report.getResult();
    // Returned before the lookup, so these interim reports leave the mark in place for the final
    // one.
    if ("started".equals(result) || "left".equals(result)) return null;
    LinkedHashMap<String, Mark> marks = MARKED.get(player);
    if (marks == null) return null;
    synchronized (marks) {
      // Removed before the result is tested, so a report that succeeded also clears its mark.
      mark = marks.remove(ClientCapabilities.answerKey(report.getStep(),
          report.getRequestTick(), report.getToken()));
    }
    if (mark == null) return null;
    if (!"refused".equals(result) && !"failed".equals(result)) return null;
    // An empty reason falls back to the result word, such as failed.
    String reason = report.getReason().isEmpty() ? result : report.getReason();
    return new Line(mark.requester, InboxDispatch.failureLine(mark.name, reason));
  }

  /**
   * Tell the requester, when online, why a request or command was never sent.
   */
  public static void sayNotSent(MinecraftServer server, UUID requester, boolean request, String name,
      String reason) {
    if (server == null || requester == null || server.func_184103_al() == null) return;
    EntityPlayerMP who = server.func_184103_al().func_177451_a(requester);
    if (who == null) return;
    // A request takes the inbox failure wording; otherwise the name is wrapped as Command 'name'.
    String line = request
        ? InboxDispatch.failureLine(name, reason)
        : Replies.failureLine("Command '" + name + "'", reason);
    FailureLine.announce(who, line);
  }

  /** Drop a player's marks, so nothing accumulates across sessions. */
  static void forget(UUID player) {
    if (player != null) MARKED.remove(player);
  }

  static void resetForTesting() {
    MARKED.clear();
  }

  // ---- ReportListener ----

  @Override
  public void onReport(EntityPlayerMP player, ClientActionReport report) {
    // Marks are kept under the reporting player's UUID, not the requester's.
    Line line = lineFor(player.func_110124_au(), report);
    if (line == null) return;
    // the line goes to the mark's requester when that is someone else and they are online
    EntityPlayerMP to = player;
    // A null requester, or the reporter themselves, gets the line directly. Anyone else is looked
    // up, and when no player is found the line is dropped.
    if (line.requester != null
        && !line.requester.equals(player.func_110124_au())) {
      to = player.func_184102_h() == null || player.func_184102_h().func_184103_al() == null
          ? null : player.func_184102_h().func_184103_al().func_177451_a(line.requester);
    }
    if (to != null) FailureLine.announce(to, line.text);
  }

  @SubscribeEvent
  public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.player == null || event.player.field_70170_p == null
        || event.player.field_70170_p.field_72995_K) return;
    forget(event.player.func_110124_au());
  }
}
