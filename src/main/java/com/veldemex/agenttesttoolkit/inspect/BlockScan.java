package com.veldemex.agenttesttoolkit.inspect;

/**
 * Walks a volume chunk by chunk, reading only chunks that are already loaded.
 *
 * <p>Generic over the state type and free of game objects, so the walk is tested without
 * Minecraft.
 *
 * <p>Unloaded chunks are skipped before any block is read, and empty sections are skipped unless
 * air itself is searched.
 */
public final class BlockScan {

    /** Inclusive vertical bounds of the build height. */
    public static final int MIN_Y = 0;
    /**
     * The clamp below keeps the scan within these 256 layers, which is 16 sections of 16.
     */
    public static final int MAX_Y = 255;

    private BlockScan() {
    }

    /** What the scan found, and where it looked. */
    public static final class Result {
        /** How many matches were reported. */
        public final int found;

        /** True when the limit was reached and there may be more. */
        public final boolean truncated;

        public final int chunksSearched;

        /** Not loaded, so not read. */
        public final int chunksSkipped;

        /** Loaded, but not searched because the limit was already reached. */
        public final int chunksNotRead;

        /** The vertical extent actually searched, after clamping to the build height. */
        public final int minY;
        public final int maxY;

        Result(final int found, final boolean truncated, final int chunksSearched,
               final int chunksSkipped, final int chunksNotRead, final int minY, final int maxY) {
            this.found = found;
            this.truncated = truncated;
            this.chunksSearched = chunksSearched;
            this.chunksSkipped = chunksSkipped;
            this.chunksNotRead = chunksNotRead;
            this.minY = minY;
            this.maxY = maxY;
        }
    }

    /** Where the states come from. */
    public interface Source<S> {
        boolean isLoaded(int chunkX, int chunkZ);

        boolean isSectionEmpty(int chunkX, int chunkZ, int sectionY);

        S stateAt(int chunkX, int chunkZ, int x, int y, int z);
    }

    /** What is wanted, and what to do when it is found. */
    public interface Visitor<S> {
        boolean matches(S state);

        void found(int x, int y, int z, S state);
    }

    /**
     * @param searchesAir must be true when air is searched, since an empty section holds nothing
     *                    but air and skipping it would miss it
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public static <S> Result scan(final int x1, final int y1, final int z1, final int x2, final int y2,
                                  final int z2, final boolean searchesAir, final int limit,
                                  final Source<S> source, final Visitor<S> visitor) {
        final int minX = Math.min(x1, x2);
        final int maxX = Math.max(x1, x2);
        // If the requested range lies wholly outside the build height, minY ends up above maxY. No
        // block is read, but loaded chunks are still counted as searched.
        final int minY = Math.max(MIN_Y, Math.min(y1, y2));
        final int maxY = Math.min(MAX_Y, Math.max(y1, y2));
        final int minZ = Math.min(z1, z2);
        final int maxZ = Math.max(z1, z2);

        int found = 0;
        boolean truncated = false;
        int searched = 0;
        int skipped = 0;
        int notRead = 0;

        // >> 4 floors for negatives too: x = -1 is in chunk -1, whereas -1 / 16 would give 0.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // The loaded check comes before the truncation check, so an unloaded chunk past
                // the limit counts as skipped, not as not read.
                if (!source.isLoaded(cx, cz)) {
                    skipped++;
                    continue;
                }

                // Counted rather than dropped: a caller has to be able to tell that nothing past
                // the limit was ever looked at.
                if (truncated) {
                    notRead++;
                    continue;
                }

                searched++;

                // This clips the volume to the chunk. Chunk 2 spans x 32..47, so with minX 40 and
                // maxX 100 it reads 40..47.
                final int fromX = Math.max(minX, cx << 4);
                final int toX = Math.min(maxX, (cx << 4) + 15);
                final int fromZ = Math.max(minZ, cz << 4);
                final int toZ = Math.min(maxZ, (cz << 4) + 15);

                for (int y = minY; y <= maxY && !truncated; y++) {
                    if (!searchesAir && source.isSectionEmpty(cx, cz, y >> 4)) {
                        // Jump to the top of the section; the loop steps into the next one.
                        y = (y >> 4 << 4) + 15;
                        continue;
                    }
                    for (int x = fromX; x <= toX && !truncated; x++) {
                        for (int z = fromZ; z <= toZ; z++) {
                            final S state = source.stateAt(cx, cz, x, y, z);
                            if (!visitor.matches(state)) {
                                continue;
                            }
                            // The limit is tested only when a further match exists. Exactly limit
                            // matches with nothing after them leaves truncated false. A limit of 0
                            // truncates at the first match, with found still 0.
                            if (found >= limit) {
                                truncated = true;
                                break;
                            }
                            found++;
                            visitor.found(x, y, z, state);
                        }
                    }
                }
            }
        }

        return new Result(found, truncated, searched, skipped, notRead, minY, maxY);
    }
}
