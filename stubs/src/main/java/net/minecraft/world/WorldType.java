// Stand-in for Minecraft 1.12.2's WorldType: the kinds of world a new save can be made as, by name.
package net.minecraft.world;

public class WorldType {
    /**
     * Only four types exist here, so names the game also knows, such as "customized" or
     * "debug_all_block_states", give null.
     */
    private static final WorldType[] TYPES = {new WorldType("default"), new WorldType("flat"),
        new WorldType("largeBiomes"), new WorldType("amplified")};

    private final String name;

    private WorldType(String name) {
        this.name = name;
    }

    /** byName: the type of that name, in any case; null when there is none. */
    public static WorldType func_77130_a(String name) {
        for (WorldType type : TYPES) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /** Forge's hook before a world of this type is made from the create-world screen; these types need nothing. */
    public void onGUICreateWorldPress() {
    }
}
