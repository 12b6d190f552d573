// Stand-in for Minecraft 1.12.2's NBTBase: only the members this mod calls.
package net.minecraft.nbt;

public abstract class NBTBase {

    /** getId: the tag's type number in the NBT format. */
    public abstract byte func_74732_a();

    /** The tag in the game's text form, e.g. {@code {a:1b,b:"x"}}. */
    @Override
    public abstract String toString();
}
