package com.veldemex.agenttesttoolkit.wait;

import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;

/**
 * Loaded-chunk access for server-side wait probes.
 *
 * <p>Reads the provider's loaded-chunk map directly, so an unloaded position gives null without
 * loading or generating anything.</p>
 */
public final class LoadedChunks {

    private LoadedChunks() {}

    /**
     * Null means the chunk is not loaded right now; this lookup never loads or generates it.
     */
    public static Chunk get(ChunkProviderServer provider, int chunkX, int chunkZ) {
        return provider.field_73244_f.get(ChunkPos.func_77272_a(chunkX, chunkZ));
    }
}
