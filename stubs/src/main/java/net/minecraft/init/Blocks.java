// Stand-in for Minecraft 1.12.2's Blocks: the blocks of the stand-in game, registered by name.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.block.BlockFence;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.util.ResourceLocation;

public class Blocks {
    /** AIR */
    public static final Block field_150350_a = register("air", new Block());
    /** STONE */
    public static final Block field_150348_b = register("stone", new Block());
    /** GRASS */
    public static final Block field_150349_c = register("grass", new Block());
    /** DIRT */
    public static final Block field_150346_d = register("dirt", new Block());
    /** BEDROCK */
    public static final Block field_150357_h = register("bedrock", new Block());
    /** WHEAT: its age is stored in the metadata. */
    public static final Block field_150464_aj = register("wheat", new Block(PropertyInteger.func_177719_a("age", 0, 7)));
    /** OAK_FENCE */
    public static final Block field_180407_aO = register("fence", new BlockFence());
    /** CHEST */
    public static final Block field_150486_ae = register("chest", new BlockChest());

    private static Block register(String name, Block block) {
        // Ids here follow the order of registration, so bedrock gets 4; in Minecraft 1.12.2
        // vanilla blocks keep their fixed ids, such as 7 for bedrock.
        Block.field_149771_c.func_177775_a(Block.field_149771_c.func_148742_b().size(), new ResourceLocation(name), block);
        return block;
    }
}
