/*
 * Implements a chunk wait that the caller polls. Each poll first applies the optional player
 * checks, then looks up the dimension's world, then counts loaded chunks in the region with the
 * provider's func_73149_a. When populated is set, it also runs ChunkPopulation.check, using flags
 * read through LoadedChunks. The counts and the last population result are stored in fields, so a
 * later describe reports what the most recent poll saw.
 */
package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Ready once a chunk rectangle is entirely loaded, and, when
 * {@code populated} is asked, also populated (see {@link ChunkPopulation}).
 *
 * <p>When a player is given, the wait is cancelled if that player goes
 * offline or leaves the dimension being waited on.
 */
public final class ChunkReadiness implements WaitCondition {

    public static final String KIND = "chunks";

    private final MinecraftServer server;
    private final ChunkRegion region;
    private final int dimension;
    private final UUID player;  // null when the sender check is not wanted
    private final boolean populated;

    /**
     * Results of the last poll, read by describe and the getters. Before any poll they are null
     * and 0.
     */
    private String firstUnloaded;
    private long loadedCount;
    private ChunkPopulation.Result population;

    /** Waits for the region to be loaded only. */
    public ChunkReadiness(MinecraftServer server, ChunkRegion region, int dimension, UUID player) {
        this(server, region, dimension, player, false);
    }

    public ChunkReadiness(MinecraftServer server, ChunkRegion region, int dimension, UUID player, boolean populated) {
        if (server == null || region == null) {
            throw new IllegalArgumentException("server and region must not be null");
        }
        this.server = server;
        this.region = region;
        this.dimension = dimension;
        this.player = player;
        this.populated = populated;
    }

    @Override
    public Poll poll(int elapsedTicks) {
        // The player checks run before the world lookup. A player who went offline is therefore
        // reported as senderLost, even if the dimension also unloaded.
        if (player != null) {
            EntityPlayerMP sender = server.func_184103_al().func_177451_a(player);
            if (sender == null) {
                return Poll.cancelled(ClientActionWait.REASON_SENDER_LOST);
            }
            // The player's field_71093_bK is compared with the waited dimension, and any mismatch
            // cancels the wait.
            if (sender.field_71093_bK != dimension) {
                return Poll.cancelled("dimensionChanged");
            }
        }

        // An unloaded dimension gives no world, and the wait cancels instead of waiting for the
        // dimension to return.
        WorldServer world = DimensionManager.getWorld(dimension);
        if (world == null) {
            return Poll.cancelled("dimensionUnloaded");
        }
        ChunkProviderServer provider = world.func_72863_F();

        // Reset before counting, so a chunk that has loaded since the last poll is no longer
        // reported as the first unloaded one.
        firstUnloaded = null;
        loadedCount = 0L;
        for (int chunkX = region.getMinChunkX(); chunkX <= region.getMaxChunkX(); chunkX++) {
            for (int chunkZ = region.getMinChunkZ(); chunkZ <= region.getMaxChunkZ(); chunkZ++) {
                // Scanning is X-major. For example, with a region of X 0..1 and Z 0..1 where only
                // chunk (0,1) is missing, firstUnloaded becomes "0,1" and loadedCount becomes 3.
                if (provider.func_73149_a(chunkX, chunkZ)) {
                    loadedCount++;
                } else if (firstUnloaded == null) {
                    firstUnloaded = chunkX + "," + chunkZ;
                }
            }
        }
        // Without populated, readiness means only that every chunk in the region is loaded. The
        // population field then stays null.
        if (!populated) {
            return firstUnloaded == null ? Poll.satisfied() : Poll.pending();
        }

        // ChunkPopulation.check also scans one extra column and row on the minimum sides. For
        // region X 0..1 and Z 0..1 it checks X -1..1 by Z -1..1, which is 9 chunks. Those outer
        // chunks must be loaded and decorated too, although the loop above never counted them.
        population = ChunkPopulation.check(
                region.getMinChunkX(), region.getMinChunkZ(),
                region.getMaxChunkX(), region.getMaxChunkZ(),
                new ChunkPopulation.Flags() {
                    @Override
                    public boolean isLoaded(int chunkX, int chunkZ) {
                        // Here a chunk counts as loaded when LoadedChunks.get returns one, not by
                        // the func_73149_a test used above.
                        return LoadedChunks.get(provider, chunkX, chunkZ) != null;
                    }

                    @Override
                    public boolean isDecorated(int chunkX, int chunkZ) {
                        Chunk loaded = LoadedChunks.get(provider, chunkX, chunkZ);
                        // A chunk counts as decorated only if it is present and its func_177419_t
                        // is true.
                        return loaded != null && loaded.func_177419_t();
                    }
                });
        // Both passes must be clean: the loaded pass over the region and the population pass over
        // the widened rectangle.
        return firstUnloaded == null && population.isReady() ? Poll.satisfied() : Poll.pending();
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public void describe(LogRecord record) {
        record.add("dimension", dimension);
        record.add("chunks", region.bounds());
        record.add("chunkCount", region.chunkCount());
        record.add("loadedChunks", loadedCount);
        if (firstUnloaded != null) {
            record.add("firstUnloadedChunk", firstUnloaded);
        }
        if (populated) {
            record.add("populated", true);
            // The population field is still null if no poll has passed the player and world
            // checks. A wait cancelled that early therefore logs only the populated flag.
            if (population != null) {
                record.add("populatedChunks", population.getDecoratedCount());
                record.add("populatedChecked", population.getCheckedCount());
                if (population.getFirstNotDecorated() != null) {
                    record.add("firstUnpopulatedChunk", population.getFirstNotDecorated());
                }
            }
        }
    }

    @Override
    public void describeTimeout(LogRecord record) {
        // When the player list is null, no viewDistance is added.
        if (server.func_184103_al() != null) {
            record.add("viewDistance", server.func_184103_al().func_72395_o());
        }
    }

    public long getLoadedCount() {
        return loadedCount;
    }

    public String getFirstUnloaded() {
        return firstUnloaded;
    }

    /**
     * The last population check, or null when populated was not asked
     * or no poll has reached it yet.
     */
    public ChunkPopulation.Result getPopulation() { return population; }

    public boolean isPopulated() {
        return populated;
    }

    /** The region this wait covers, fixed at construction. */
    public ChunkRegion getRegion() {
        return region;
    }

    /** The dimension whose chunks this reads. */
    public int getDimension() {
        return dimension;
    }
}
