// Stand-in for Minecraft 1.12.2's GameType: only the members this mod calls.
package net.minecraft.world;

public enum GameType {
    NOT_SET(-1, ""), SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** getID */
    public int func_77148_a() {
        return id;
    }

    /** getName */
    public String func_77149_b() {
        return name;
    }

    /** getByName */
    public static GameType func_77142_a(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return SURVIVAL;
    }
}
