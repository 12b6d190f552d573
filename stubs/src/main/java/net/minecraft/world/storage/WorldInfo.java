// Stand-in for Minecraft 1.12.2's WorldInfo: the client world's settings; the stand-in's worlds are never hardcore.
package net.minecraft.world.storage;

public class WorldInfo {
    private boolean hardcore;

    /** isHardcoreModeEnabled */
    public boolean func_76093_s() {
        // Always false here, unlike the game.
        return hardcore;
    }
}
