package com.veldemex.agenttesttoolkit.world;

/**
 * Identifies a Minecraft world by its save folder and seed.
 *
 * Two identities are equal only when both the folder and the seed match. The
 * folder must not be null.
 */
public final class WorldIdentity {

    private final String folder;
    private final long seed;

    public WorldIdentity(String folder, long seed) {
        if (folder == null) {
            throw new IllegalArgumentException("folder must not be null");
        }
        this.folder = folder;
        this.seed = seed;
    }

    public String getFolder() {
        return folder;
    }

    public long getSeed() {
        return seed;
    }

    /** Key of the form {@code seed:folder}: same key means same world. */
    public String key() {
        // For example, seed 42 and folder "New World" give "42:New World".
        return seed + ":" + folder;
    }

    /**
     * Whether a session keyed under {@code sessionKey} belongs to a different
     * world than this one. A null key ends nothing.
     */
    public boolean endsSessionFrom(String sessionKey) {
        // A key for the same folder with another seed also counts as a different world.
        return sessionKey != null && !sessionKey.equals(key());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WorldIdentity)) {
            return false;
        }
        WorldIdentity that = (WorldIdentity) o;
        return seed == that.seed && folder.equals(that.folder);
    }

    @Override
    public int hashCode() {
        // Folds the long seed into an int by XOR of its high and low halves. This stays consistent
        // with equals, since folder is never null.
        return folder.hashCode() * 31 + (int) (seed ^ (seed >>> 32));
    }

    @Override
    public String toString() {
        return folder + " (seed " + seed + ")";
    }
}
