// Stand-in for Minecraft 1.12.2's BlockChest: a block with a tile entity.
package net.minecraft.block;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.world.World;

/**
 * Minecraft's chest has a facing property; this stub has none, so it has a single state.
 */
public class BlockChest extends Block {

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityChest();
    }
}
