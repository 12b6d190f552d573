// Stand-in for Minecraft 1.12.2's NBTTagShort: only the members this mod calls.
package net.minecraft.nbt;

public class NBTTagShort extends NBTPrimitive {
    private final short data;

    public NBTTagShort(short data) {
        this.data = data;
    }

    @Override
    Number number() {
        return Short.valueOf(data);
    }

    @Override
    public byte func_74732_a() {
        return 2;
    }

    @Override
    public String toString() {
        return data + "s";
    }
}
