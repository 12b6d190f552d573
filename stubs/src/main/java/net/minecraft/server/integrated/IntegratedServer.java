// Stand-in for Minecraft 1.12.2's IntegratedServer: the server a client runs for its single-player world.
package net.minecraft.server.integrated;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldSettings;

public class IntegratedServer extends MinecraftServer {
    private boolean isGamePaused;
    private boolean isPublic;

    /** The server of a single-player save; a new save is made with the settings given (null: the defaults). */
    public IntegratedServer(File savesFolder, String folderName, String owner, WorldSettings settings) {
        super(savesFolder, folderName, false, owner, settings == null ? null : Long.valueOf(settings.seed()));
    }

    /** The pause menu of a single-player world stops the server's ticks. */
    public void setPaused(boolean paused) {
        isGamePaused = paused;
    }

    public boolean isPaused() {
        return isGamePaused;
    }

    /** getWorldName: the stand-in names a world after its folder. */
    public String func_71221_J() {
        return func_71270_I();
    }

    /** getPublic: whether the world is open to LAN (the stand-in has no LAN). */
    public boolean func_71344_c() {
        return isPublic;
    }

    @Override
    public void tick() {
        // While paused, no scheduled task runs here, where the game's integrated server still runs
        // them each tick.
        if (!isGamePaused) {
            super.tick();
        }
    }
}
