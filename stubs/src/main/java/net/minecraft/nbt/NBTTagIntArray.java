// Stand-in for Minecraft 1.12.2's NBTTagIntArray: only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class NBTTagIntArray extends NBTBase {
    private final int[] data;

    public NBTTagIntArray(int[] data) {
        this.data = data;
    }

    /** getIntArray */
    public int[] func_150302_c() {
        return data;
    }

    @Override
    public byte func_74732_a() {
        return 11;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]);
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagIntArray && Arrays.equals(data, ((NBTTagIntArray) other).data);
    }

    @Override
    public int hashCode() {
        // Array hash alone, unlike vanilla, which XORs it with the tag id 11.
        return Arrays.hashCode(data);
    }
}
