// Stand-in for Minecraft 1.12.2's ScorePlayerTeam: a team with its colour, prefix and suffix.
package net.minecraft.scoreboard;

import net.minecraft.util.text.TextFormatting;

public class ScorePlayerTeam {
    private final TextFormatting color;
    private final String prefix;
    private final String suffix;

    public ScorePlayerTeam(TextFormatting color, String prefix, String suffix) {
        this.color = color;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /** getColor */
    public TextFormatting func_178775_l() {
        return color;
    }

    /** formatPlayerName: the name between its team's prefix and suffix. */
    public static String func_96667_a(ScorePlayerTeam team, String name) {
        return team == null ? name : team.prefix + name + team.suffix;
    }
}
