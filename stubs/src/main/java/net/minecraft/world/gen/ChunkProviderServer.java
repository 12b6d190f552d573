// Stand-in for Minecraft 1.12.2's ChunkProviderServer: the loaded chunks of a server world, with only
// the members this mod calls. A chunk is filled from the world's blocks when it is first provided.
package net.minecraft.world.gen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public class ChunkProviderServer {
    /** id2ChunkMap: loaded chunks by {@link ChunkPos#func_77272_a}. */
    public final Map<Long, Chunk> field_73244_f = new HashMap<Long, Chunk>();
    private final WorldServer world;

    public ChunkProviderServer(WorldServer world) {
        this.world = world;
    }

    /** chunkExists: loaded. */
    public boolean func_73149_a(int x, int z) {
        return field_73244_f.containsKey(ChunkPos.func_77272_a(x, z));
    }

    /** provideChunk: the loaded chunk, loading it from the world's blocks when it is not. */
    public Chunk func_186025_d(int x, int z) {
        Chunk chunk = field_73244_f.get(ChunkPos.func_77272_a(x, z));
        if (chunk == null) {
            chunk = new Chunk(x, z);
            // The chunk is filled from the world's own blocks, where the game loads it from the
            // save or generates terrain.
            world.fillChunk(chunk);
            field_73244_f.put(ChunkPos.func_77272_a(x, z), chunk);
        }
        return chunk;
    }
}
