// Stand-in for Minecraft 1.12.2's ExtendedBlockStorage: one 16x16x16 section of a chunk, with only
// the members this mod calls.
package net.minecraft.world.chunk.storage;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;

public class ExtendedBlockStorage {
    /**
     * No light arrays or random-tick count are kept here, unlike the game's section, which keeps
     * both.
     */
    private final IBlockState[] states = new IBlockState[4096];
    private int blockRefCount;

    /** get: the state at section-local coordinates; air where nothing was set. */
    public IBlockState func_177485_a(int x, int y, int z) {
        IBlockState state = states[index(x, y, z)];
        return state == null ? Blocks.field_150350_a.func_176223_P() : state;
    }

    /** set: counts the blocks that are not air. */
    public void func_177484_a(int x, int y, int z, IBlockState state) {
        IBlockState old = func_177485_a(x, y, z);
        if (old.func_177230_c() != Blocks.field_150350_a) {
            blockRefCount--;
        }
        if (state.func_177230_c() != Blocks.field_150350_a) {
            blockRefCount++;
        }
        states[index(x, y, z)] = state;
    }

    /** isEmpty: only air in the section. */
    public boolean func_76663_a() {
        return blockRefCount == 0;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
