// Stand-in for Minecraft 1.12.2's TileEntity: only the members this mod calls.
package net.minecraft.tileentity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

public class TileEntity {
    private BlockPos pos = BlockPos.field_177992_a;

    /** setPos */
    public void func_174878_a(BlockPos pos) {
        this.pos = pos;
    }

    /** writeToNBT: the position; a subclass adds its own data. */
    public NBTTagCompound func_189515_b(NBTTagCompound compound) {
        // The base writes no id tag, unlike the game's, which adds the registered id.
        compound.func_74768_a("x", pos.func_177958_n());
        compound.func_74768_a("y", pos.func_177956_o());
        compound.func_74768_a("z", pos.func_177952_p());
        return compound;
    }

    /** getPos */
    public BlockPos func_174877_v() {
        return pos;
    }
}
