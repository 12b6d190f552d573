// Stand-in for Minecraft 1.12.2's Chunk: a loaded 16x16 column of sections, with only the members
// this mod calls.
package net.minecraft.world.chunk;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {
    /** NULL_BLOCK_STORAGE: a section that holds nothing but air. */
    public static final ExtendedBlockStorage field_186036_a = null;

    /** x */
    public final int field_76635_g;
    /** z */
    public final int field_76647_h;
    private final ExtendedBlockStorage[] storage = new ExtendedBlockStorage[16];

    public Chunk(int x, int z) {
        this.field_76635_g = x;
        this.field_76647_h = z;
    }

    /** getBlockStorageArray */
    public ExtendedBlockStorage[] func_76587_i() {
        return storage;
    }

    /** getBlockState: world or chunk-local x and z, as only their low four bits count. */
    public IBlockState func_186032_a(int x, int y, int z) {
        if (y < 0 || y >> 4 >= storage.length) {
            return Blocks.field_150350_a.func_176223_P();
        }
        ExtendedBlockStorage section = storage[y >> 4];
        return section == field_186036_a ? Blocks.field_150350_a.func_176223_P() : section.func_177485_a(x, y, z);
    }

    /** setBlockState: a section is made when something other than air first goes in it. */
    public void func_177436_a(int x, int y, int z, IBlockState state) {
        // The game's setBlockState takes a BlockPos, returns the old state and updates height map
        // and light; this only stores the state.
        if (y < 0 || y >> 4 >= storage.length) {
            return;
        }
        ExtendedBlockStorage section = storage[y >> 4];
        if (section == field_186036_a) {
            if (state.func_177230_c() == Blocks.field_150350_a) {
                return;
            }
            section = new ExtendedBlockStorage();
            storage[y >> 4] = section;
        }
        section.func_177484_a(x, y, z, state);
    }

    /** isPopulated: the stand-in has no decoration pass, so a loaded chunk is complete. */
    public boolean func_177419_t() {
        // Always true here; the game's chunk says false until it is decorated.
        return true;
    }
}
