// Stand-in for Minecraft 1.12.2's Scoreboard: teams by member, objectives by display slot, scores by objective.
// The stand-in's client world starts with none and nothing adds any.
package net.minecraft.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScorePlayerTeam> teams = new HashMap<String, ScorePlayerTeam>();
    private final ScoreObjective[] displaySlots = new ScoreObjective[19];
    private final Map<ScoreObjective, List<Score>> scores = new HashMap<ScoreObjective, List<Score>>();

    /** getPlayersTeam */
    public ScorePlayerTeam func_96509_i(String name) {
        return teams.get(name);
    }

    /** getObjectiveInDisplaySlot */
    public ScoreObjective func_96539_a(int slot) {
        // A slot outside 0 to 18 gives null in this stub, where the game's array lookup throws.
        return slot >= 0 && slot < displaySlots.length ? displaySlots[slot] : null;
    }

    /** getSortedScores: lowest first. */
    public Collection<Score> func_96534_i(ScoreObjective objective) {
        List<Score> sorted = new ArrayList<Score>();
        if (scores.containsKey(objective)) {
            sorted.addAll(scores.get(objective));
        }
        sorted.sort((a, b) -> Integer.compare(a.func_96652_c(), b.func_96652_c()));
        return sorted;
    }
}
