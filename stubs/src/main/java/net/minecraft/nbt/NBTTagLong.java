// Stand-in for Minecraft 1.12.2's NBTTagLong: only the members this mod calls.
package net.minecraft.nbt;

public class NBTTagLong extends NBTPrimitive {
    private final long data;

    public NBTTagLong(long data) {
        this.data = data;
    }

    @Override
    Number number() {
        return Long.valueOf(data);
    }

    @Override
    public byte func_74732_a() {
        return 4;
    }

    @Override
    public String toString() {
        return data + "L";
    }
}
