// Stand-in for Minecraft 1.12.2's NBTTagList: only the members this mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> tags = new ArrayList<NBTBase>();
    /** The element type, set by the first element; 0 while empty. */
    private byte tagType;

    /** appendTag: an element of another type than the first is refused, as the format has one type per list. */
    public void func_74742_a(NBTBase tag) {
        if (tags.isEmpty()) {
            tagType = tag.func_74732_a();
        } else if (tag.func_74732_a() != tagType) {
            return;
        }
        tags.add(tag);
    }

    /** tagCount */
    public int func_74745_c() {
        return tags.size();
    }

    /** get: the element at an index, null past the end. */
    public NBTBase func_179238_g(int index) {
        // Past the end this stub gives null, unlike the game, which returns a new NBTTagEnd.
        return index >= 0 && index < tags.size() ? tags.get(index) : null;
    }

    /** getCompoundTagAt: the compound at an index, an empty one when there is none. */
    public NBTTagCompound func_150305_b(int index) {
        NBTBase tag = func_179238_g(index);
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    /** The element type (getTagType). */
    int elementType() {
        return tagType;
    }

    @Override
    public byte func_74732_a() {
        return 9;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < tags.size(); i++) {
            out.append(i == 0 ? "" : ",").append(tags.get(i));
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagList && tags.equals(((NBTTagList) other).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
