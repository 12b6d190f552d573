// Stand-in for Minecraft 1.12.2's IntegratedServer: the server a client runs for its single-player world.
package net.minecraft.server.integrated;

import java.io.File;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private boolean isGamePaused;

    public IntegratedServer(File savesFolder, String folderName, String owner) {
        super(savesFolder, folderName, false, owner);
    }

    /** The pause menu of a single-player world stops the server's ticks. */
    public void setPaused(boolean paused) {
        isGamePaused = paused;
    }

    public boolean isPaused() {
        return isGamePaused;
    }

    @Override
    public void tick() {
        if (!isGamePaused) {
            super.tick();
        }
    }
}
