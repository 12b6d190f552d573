// Stand-in for Minecraft 1.12.2's NBTTagByte: only the members this mod calls.
package net.minecraft.nbt;

public class NBTTagByte extends NBTPrimitive {
    private final byte data;

    public NBTTagByte(byte data) {
        this.data = data;
    }

    @Override
    Number number() {
        return Byte.valueOf(data);
    }

    @Override
    public byte func_74732_a() {
        return 1;
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
