/*
 * Turns a block-coordinate box into the inclusive range of chunks it touches and measures it, so a
 * request over more than MAX_CHUNKS can be refused. Corners are ordered at creation, so each min
 * is never greater than its max and chunkCount is always at least 1.
 */
package com.veldemex.agenttesttoolkit.wait;

/**
 * A rectangle of chunks, inclusive on both corners, made from a box of block coordinates.
 *
 * <p>Only X and Z count: a chunk is a full column.
 */
public final class ChunkRegion {

    /** The most chunks one request may cover. */
    public static final long MAX_CHUNKS = 1024L;

    private final int minChunkX;
    private final int minChunkZ;
    private final int maxChunkX;
    private final int maxChunkZ;

    private ChunkRegion(final int minChunkX, final int minChunkZ, final int maxChunkX, final int maxChunkZ) {
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkX = maxChunkX;
        this.maxChunkZ = maxChunkZ;
    }

    /** The chunks holding the block box between two corners given in any order. */
    public static ChunkRegion ofBlocks(final int x1, final int z1, final int x2, final int z2) {
        // >> 4 floors for negatives too: block -1 is in chunk -1.
        return new ChunkRegion(Math.min(x1, x2) >> 4, Math.min(z1, z2) >> 4,
                Math.max(x1, x2) >> 4, Math.max(z1, z2) >> 4);
    }

    public int getMinChunkX() {
        return minChunkX;
    }

    public int getMinChunkZ() {
        return minChunkZ;
    }

    public int getMaxChunkX() {
        return maxChunkX;
    }

    public int getMaxChunkZ() {
        return maxChunkZ;
    }

    /** How many chunks the rectangle covers; a long, since a wide box overflows an int. */
    public long chunkCount() {
        // The sides are widened to long before multiplying. For example, blocks x 0..31 and z
        // -16..15 give chunks 0..1 and -1..0, so the count is 2 × 2 = 4. For boxes spanning most
        // of the int range the product would not fit in an int.
        return ((long) maxChunkX - minChunkX + 1) * ((long) maxChunkZ - minChunkZ + 1);
    }

    /** The corners as {@code minX,minZ..maxX,maxZ} in chunk coordinates. */
    public String bounds() {
        // The region in the example above prints as 0,-1..1,0.
        return minChunkX + "," + minChunkZ + ".." + maxChunkX + "," + maxChunkZ;
    }

    /** True when the rectangle covers at most {@link #MAX_CHUNKS} chunks. */
    public boolean isWithinCap() {
        // 32 by 32 chunks (1024) passes; 33 by 32 (1056) fails.
        return chunkCount() <= MAX_CHUNKS;
    }
}
