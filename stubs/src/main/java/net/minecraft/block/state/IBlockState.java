// Stand-in for Minecraft 1.12.2's IBlockState: only the members this mod calls.
package net.minecraft.block.state;

import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

/**
 * Unlike the game's IBlockState, this interface extends neither IBlockProperties nor
 * IBlockBehaviors.
 */
public interface IBlockState {
    /** getBlock */
    Block func_177230_c();

    /** getProperties */
    Map<IProperty<?>, Comparable<?>> func_177228_b();

    /** getValue */
    <T extends Comparable<T>> T func_177229_b(IProperty<T> property);

    /** withProperty */
    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);
}
