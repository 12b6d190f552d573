// Stand-in for Minecraft 1.12.2's NBTTagByteArray: only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class NBTTagByteArray extends NBTBase {
    private final byte[] data;

    public NBTTagByteArray(byte[] data) {
        this.data = data;
    }

    /** getByteArray */
    public byte[] func_150292_c() {
        return data;
    }

    @Override
    public byte func_74732_a() {
        return 7;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]).append('B');
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagByteArray && Arrays.equals(data, ((NBTTagByteArray) other).data);
    }

    @Override
    public int hashCode() {
        // Array hash alone, unlike vanilla, which XORs it with the tag id 7.
        return Arrays.hashCode(data);
    }
}
