// Stand-in for Minecraft 1.12.2's WorldSummary: a save in the saves folder, with what its level.dat says (the
// stand-in's level.dat holds lines name=value: seed, the game version that wrote it, the mod loader's data FML).
package net.minecraft.world.storage;

import java.util.Properties;

public class WorldSummary {
    /** The version of the stand-in game. */
    public static final String GAME_VERSION = "1.12.2";

    private final String fileName;
    private final Properties level;

    public WorldSummary(String fileName, Properties level) {
        this.fileName = fileName;
        this.level = level;
    }

    /** getFileName: the save's folder */
    public String func_75786_a() {
        return fileName;
    }

    /** askToOpenWorld: whether a later game version than this one wrote the save. */
    public boolean func_186356_m() {
        String[] saved = level.getProperty("version", GAME_VERSION).split("\\.");
        String[] game = GAME_VERSION.split("\\.");
        for (int i = 0; i < Math.max(saved.length, game.length); i++) {
            int a = i < saved.length && saved[i].matches("[0-9]{1,6}") ? Integer.parseInt(saved[i]) : 0;
            int b = i < game.length ? Integer.parseInt(game[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    /** Whether the save holds the mod loader's data (a save made without the loader has none). */
    public boolean hasModData() {
        return level.getProperty("FML") != null;
    }
}
