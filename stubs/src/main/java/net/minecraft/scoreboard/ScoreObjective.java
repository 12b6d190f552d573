// Stand-in for Minecraft 1.12.2's ScoreObjective: a scoreboard objective.
package net.minecraft.scoreboard;

public class ScoreObjective {
    private final String displayName;

    public ScoreObjective(String displayName) {
        this.displayName = displayName;
    }

    /** getDisplayName */
    public String func_96678_d() {
        return displayName;
    }
}
