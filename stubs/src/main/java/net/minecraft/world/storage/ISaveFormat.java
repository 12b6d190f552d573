// Stand-in for Minecraft 1.12.2's ISaveFormat: the saves folder's worlds.
package net.minecraft.world.storage;

import java.util.List;

public interface ISaveFormat {
    /** canLoadWorld */
    boolean func_90033_f(String folder);

    /** getSaveList */
    List<WorldSummary> func_75799_b();
}
