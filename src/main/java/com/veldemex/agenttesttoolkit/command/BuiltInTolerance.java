package com.veldemex.agenttesttoolkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which "nothing matched" failures of built-in Minecraft commands are tolerated, because repeating the command on a
 * world that already has the wanted state is harmless.
 */
public final class BuiltInTolerance {

  /** The "nothing matched" translation keys — the generic selector/entity/player failures plus the clear/effect special cases. */
  private static final Set<String> NOTHING_MATCHED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "commands.generic.selector.notFound", "commands.generic.entity.notFound",
      "commands.generic.player.notFound", "commands.clear.failure", "commands.effect.failure.notActive",
      "commands.effect.failure.notActive.all")));

  private BuiltInTolerance() {}

  /**
   * Whether {@code (name, args, translationKey)} is a built-in command whose "nothing matched" failure is tolerated:
   * {@code kill}, {@code clear}, {@code effect <target> clear}, {@code scoreboard players reset} and
   * {@code scoreboard players tag <target> remove}.
   */
  public static boolean tolerates(String name, String[] args, String translationKey) {
    // The translation key is tested first, so a failure outside NOTHING_MATCHED is never
    // tolerated, whatever the command.
    if (name == null || translationKey == null || !NOTHING_MATCHED.contains(translationKey)) return false;
    // Null args count as no tokens, so the length checks below refuse instead of throwing.
    String[] tokens = args == null ? new String[0] : args;
    if ("kill".equals(name) || "clear".equals(name)) return true;
    // tokens[1] must be exactly "clear"; the target sits at tokens[0].
    if ("effect".equals(name)) return tokens.length >= 2 && "clear".equals(tokens[1]);
    // `reset` and `tag ... remove` only take something away, so matching nothing leaves the world as wanted;
    // `tag ... add` matching nothing stays a failure
    if ("scoreboard".equals(name) && tokens.length >= 2 && "players".equalsIgnoreCase(tokens[0])) {
      if ("reset".equalsIgnoreCase(tokens[1])) return true;
      // In "players tag <target> remove ...", tokens[2] is the target and tokens[3] must be
      // exactly "remove".
      return "tag".equalsIgnoreCase(tokens[1]) && tokens.length >= 4 && "remove".equals(tokens[3]);
    }
    return false;
  }
}
