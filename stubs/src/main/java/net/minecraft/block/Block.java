// Stand-in for Minecraft 1.12.2's Block: a registered block with its states; every property is
// stored in the metadata unless a block says otherwise. Only the members this mod calls.
package net.minecraft.block;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.world.World;

public class Block {
    /** REGISTRY */
    public static final RegistryNamespaced<ResourceLocation, Block> field_149771_c =
            new RegistryNamespaced<ResourceLocation, Block>();

    private final BlockStateContainer blockState;

    public Block(IProperty<?>... properties) {
        this.blockState = new BlockStateContainer(this, properties);
    }

    /** getBlockState */
    public BlockStateContainer func_176194_O() {
        return blockState;
    }

    /** getDefaultState */
    public IBlockState func_176223_P() {
        return blockState.func_177621_b();
    }

    /** getMetaFromState: the state's index among the block's states. */
    public int func_176201_c(IBlockState state) {
        // Minecraft's Block throws here for a block with properties; this stub gives the index, or
        // -1 for a foreign state.
        return blockState.func_177619_a().indexOf(state);
    }

    /** getStateFromMeta */
    public IBlockState func_176203_a(int meta) {
        // Minecraft's Block always returns the default state; this stub returns the state at that
        // index.
        return meta >= 0 && meta < blockState.func_177619_a().size() ? blockState.func_177619_a().get(meta) : func_176223_P();
    }

    /** Forge's createTileEntity: none for a plain block. */
    public TileEntity createTileEntity(World world, IBlockState state) {
        return null;
    }

    /** Forge's getRegistryName */
    public ResourceLocation getRegistryName() {
        return field_149771_c.func_177774_c(this);
    }

    /** getBlockFromName */
    public static Block func_149684_b(String name) {
        return field_149771_c.func_82594_a(new ResourceLocation(name));
    }

    @Override
    public String toString() {
        return "Block{" + field_149771_c.func_177774_c(this) + "}";
    }
}
