// Stand-in for Minecraft 1.12.2's PlayerInteractionManager: only the members this mod calls.
package net.minecraft.server.management;

import net.minecraft.world.GameType;

public class PlayerInteractionManager {
    /**
     * Starts as SURVIVAL; the game's starts as NOT_SET.
     */
    private GameType gameType = GameType.SURVIVAL;

    /** getGameType */
    public GameType func_73081_b() {
        return gameType;
    }

    /** setGameType */
    public void func_73076_a(GameType type) {
        gameType = type;
    }
}
