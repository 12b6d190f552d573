// Stand-in for Minecraft 1.12.2's Items: the items of the stand-in game, registered by name.
package net.minecraft.init;

import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

public class Items {
    /** APPLE */
    public static final Item field_151034_e = register("apple", new Item());
    /** STICK */
    public static final Item field_151055_y = register("stick", new Item());
    /** DIAMOND */
    public static final Item field_151045_i = register("diamond", new Item());
    /** DIAMOND_SWORD */
    public static final Item field_151048_u = register("diamond_sword", new Item().func_77625_d(1));

    public static Item register(String name, Item item) {
        // Ids here follow the order of registration, so apple gets 0, unlike the game's fixed item
        // ids.
        Item.field_150901_e.func_177775_a(Item.field_150901_e.func_148742_b().size(), new ResourceLocation(name), item);
        return item;
    }
}
