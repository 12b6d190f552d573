// Stand-in for Minecraft 1.12.2's NBTTagDouble: only the members this mod calls.
package net.minecraft.nbt;

public class NBTTagDouble extends NBTPrimitive {
    private final double data;

    public NBTTagDouble(double data) {
        this.data = data;
    }

    @Override
    Number number() {
        return Double.valueOf(data);
    }

    @Override
    public byte func_74732_a() {
        return 6;
    }

    @Override
    public String toString() {
        return data + "d";
    }
}
