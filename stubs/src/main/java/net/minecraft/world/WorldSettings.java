// Stand-in for Minecraft 1.12.2's WorldSettings: how a new world is made. The stand-in makes every world flat, so
// the launcher uses the seed, the game mode and whether cheats are on; the rest is kept as given.
package net.minecraft.world;

public final class WorldSettings {
    private final long seed;
    private final GameType gameType;
    private final boolean mapFeatures;
    private final boolean hardcore;
    private final WorldType terrainType;
    private String generatorOptions = "";
    private boolean commandsAllowed;
    private boolean bonusChest;

    public WorldSettings(long seed, GameType gameType, boolean mapFeatures, boolean hardcore, WorldType terrainType) {
        this.seed = seed;
        this.gameType = gameType;
        this.mapFeatures = mapFeatures;
        this.hardcore = hardcore;
        this.terrainType = terrainType;
    }

    /** setGeneratorOptions */
    public WorldSettings func_82750_a(String options) {
        generatorOptions = options;
        return this;
    }

    /** enableCommands */
    public WorldSettings func_77166_b() {
        commandsAllowed = true;
        return this;
    }

    /** enableBonusChest */
    public WorldSettings func_77159_a() {
        bonusChest = true;
        return this;
    }

    /** The new world's seed. */
    public long seed() {
        return seed;
    }

    /** The owner's game mode. */
    public GameType gameType() {
        return gameType;
    }

    /** Whether cheats are on. */
    public boolean commandsAllowed() {
        return commandsAllowed;
    }
}
