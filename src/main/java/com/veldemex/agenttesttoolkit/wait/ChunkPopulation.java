package com.veldemex.agenttesttoolkit.wait;

/**
 * Whether a chunk rectangle is populated: every checked chunk loaded
 * and decorated.
 *
 * @see ChunkRegion
 */
public final class ChunkPopulation {

    /** The state, kept apart from the server so it can be tested without one. */
    public interface Flags {
        boolean isLoaded(int chunkX, int chunkZ);

        /** Whether the chunk has had its features applied. */
        boolean isDecorated(int chunkX, int chunkZ);
    }

    public static final class Result {

        private final boolean ready;
        private final long decoratedCount;
        private final long checkedCount;
        private final String firstNotDecorated;

        Result(boolean ready, long decorated, long checked, String firstNotDecorated) {
            this.ready = ready;
            this.decoratedCount = decorated;
            this.checkedCount = checked;
            this.firstNotDecorated = firstNotDecorated;
        }

        public boolean isReady() { return ready; }

        /** Checked chunks that were loaded and decorated. */
        public long getDecoratedCount() { return decoratedCount; }

        public long getCheckedCount() { return checkedCount; }

        /** The first checked chunk ("x,z") not loaded and decorated, or null when ready. */
        public String getFirstNotDecorated() { return firstNotDecorated; }
    }

    private ChunkPopulation() {}

    /**
     * Checks a rectangle together with one extra column and row on its
     * minimum-X and minimum-Z sides.
     */
    public static Result check(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ, Flags flags) {
        long decorated = 0L;
        long checked = 0L;
        String first = null;
        // Starts one below the minimum on both axes. For example, chunks 0..1 by 0..1 check -1..1
        // by -1..1, which is 9 chunks, not 4.
        for (int chunkX = minChunkX - 1; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ - 1; chunkZ <= maxChunkZ; chunkZ++) {
                // Counted whether or not the chunk passes, so checked minus decorated is the
                // number still not ready.
                checked++;
                // isDecorated is asked only after isLoaded returns true.
                if (flags.isLoaded(chunkX, chunkZ) && flags.isDecorated(chunkX, chunkZ)) {
                    decorated++;
                } else if (first == null) {
                    // Only the first failing chunk in X-then-Z order is kept.
                    first = chunkX + "," + chunkZ;
                }
            }
        }
        // Ready exactly when no chunk failed; an empty range gives ready with 0 checked.
        return new Result(first == null, decorated, checked, first);
    }
}
