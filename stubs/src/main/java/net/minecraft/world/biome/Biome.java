// Stand-in for Minecraft 1.12.2's Biome: the biome registry by numeric id, with the stand-in game's biomes.
package net.minecraft.world.biome;

import java.util.HashMap;
import java.util.Map;

public class Biome {
    private static final Map<Integer, Biome> BY_ID = new HashMap<Integer, Biome>();

    static {
        // Only ids 0 to 9 exist here, so ids the game also has, such as 10, give null.
        String[] names = {"ocean", "plains", "desert", "extreme_hills", "forest", "taiga", "swampland", "river",
            "hell", "sky"};
        for (int id = 0; id < names.length; id++) {
            BY_ID.put(Integer.valueOf(id), new Biome(names[id]));
        }
    }

    private final String name;

    private Biome(String name) {
        this.name = name;
    }

    /** getBiome: the biome of an id, or null for an id no biome has. */
    public static Biome func_150568_d(int id) {
        return BY_ID.get(Integer.valueOf(id));
    }
}
