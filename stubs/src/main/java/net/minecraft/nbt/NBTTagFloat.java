// Stand-in for Minecraft 1.12.2's NBTTagFloat: only the members this mod calls.
package net.minecraft.nbt;

public class NBTTagFloat extends NBTPrimitive {
    private final float data;

    public NBTTagFloat(float data) {
        this.data = data;
    }

    @Override
    Number number() {
        return Float.valueOf(data);
    }

    @Override
    public byte func_74732_a() {
        return 5;
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
