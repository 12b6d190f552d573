// Stand-in for Minecraft 1.12.2's BlockFence: its four connections are worked out from the
// neighbours when drawn, so none of them is stored in the metadata.
package net.minecraft.block;

import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.IBlockState;

public class BlockFence extends Block {
    /** NORTH */
    public static final PropertyBool field_176526_a = PropertyBool.func_177716_a("north");
    /** EAST */
    public static final PropertyBool field_176525_b = PropertyBool.func_177716_a("east");
    /** SOUTH */
    public static final PropertyBool field_176527_M = PropertyBool.func_177716_a("south");
    /** WEST */
    public static final PropertyBool field_176528_N = PropertyBool.func_177716_a("west");

    public BlockFence() {
        super(field_176526_a, field_176525_b, field_176527_M, field_176528_N);
    }

    /** getMetaFromState: nothing is stored. */
    @Override
    public int func_176201_c(IBlockState state) {
        return 0;
    }
}
