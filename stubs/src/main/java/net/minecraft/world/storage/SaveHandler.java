// Stand-in for Minecraft 1.12.2's SaveHandler: a save's folder.
package net.minecraft.world.storage;

import java.io.File;

public class SaveHandler implements ISaveHandler {
    private final File worldDirectory;

    public SaveHandler(File worldDirectory) {
        this.worldDirectory = worldDirectory;
        // No session.lock is written, unlike the game's handler, which locks the save here.
        worldDirectory.mkdirs();
    }

    @Override
    public File func_75765_b() {
        return worldDirectory;
    }
}
