// Stand-in for Minecraft 1.12.2's WorldSummary: a save in the saves folder.
package net.minecraft.world.storage;

public class WorldSummary {
    private final String fileName;

    public WorldSummary(String fileName) {
        this.fileName = fileName;
    }

    /** getFileName: the save's folder */
    public String func_75786_a() {
        return fileName;
    }
}
