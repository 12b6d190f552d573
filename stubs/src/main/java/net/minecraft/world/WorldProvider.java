// Stand-in for Minecraft 1.12.2's WorldProvider: only the members this mod calls.
package net.minecraft.world;

public class WorldProvider {
    private final int dimension;

    public WorldProvider(int dimension) {
        this.dimension = dimension;
    }

    public int getDimension() {
        return dimension;
    }

    /** getSaveFolder: the dimension's folder inside the save, null for the overworld. */
    public String getSaveFolder() {
        return dimension == 0 ? null : "DIM" + dimension;
    }
}
