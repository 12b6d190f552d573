// Stand-in for Minecraft 1.12.2's TileEntityChest: a chest's tile entity, written with its id and
// its (empty) item list.
package net.minecraft.tileentity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public class TileEntityChest extends TileEntity {

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound compound) {
        super.func_189515_b(compound);
        compound.func_74778_a("id", "minecraft:chest");
        // Always empty, where the game's chest lists its stored items.
        compound.func_74782_a("Items", new NBTTagList());
        return compound;
    }
}
