// Stand-in for Minecraft 1.12.2's BlockFence: its four connections are worked out from the
// neighbours when drawn, so none of them is stored in the metadata.
package net.minecraft.block;

import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.IBlockState;

public class BlockFence extends Block {

    public BlockFence() {
        super(PropertyBool.func_177716_a("north"), PropertyBool.func_177716_a("east"),
                PropertyBool.func_177716_a("south"), PropertyBool.func_177716_a("west"));
    }

    /** getMetaFromState: nothing is stored. */
    @Override
    public int func_176201_c(IBlockState state) {
        return 0;
    }
}
