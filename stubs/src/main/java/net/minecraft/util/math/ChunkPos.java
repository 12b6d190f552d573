// Stand-in for Minecraft 1.12.2's ChunkPos: only the members this mod calls.
package net.minecraft.util.math;

/**
 * Equality here is by identity, since no equals or hashCode is defined; the game's ChunkPos
 * compares coordinates.
 */
public class ChunkPos {
    /** x */
    public final int field_77276_a;
    /** z */
    public final int field_77275_b;

    public ChunkPos(int x, int z) {
        this.field_77276_a = x;
        this.field_77275_b = z;
    }

    /** asLong */
    public static long func_77272_a(int x, int z) {
        return (x & 4294967295L) | (z & 4294967295L) << 32;
    }
}
