// Stand-in for Minecraft 1.12.2's ISaveHandler: only the members this mod calls.
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveHandler {
    /** getWorldDirectory */
    File func_75765_b();
}
