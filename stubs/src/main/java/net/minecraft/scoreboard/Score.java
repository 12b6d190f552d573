// Stand-in for Minecraft 1.12.2's Score: one name's points on an objective.
package net.minecraft.scoreboard;

public class Score {
    private final String playerName;
    private int points;

    public Score(String playerName, int points) {
        this.playerName = playerName;
        this.points = points;
    }

    /** getPlayerName */
    public String func_96653_e() {
        return playerName;
    }

    /** getScorePoints */
    public int func_96652_c() {
        return points;
    }
}
