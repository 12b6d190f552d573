// Stand-in for Minecraft 1.12.2's NBTTagInt: only the members this mod calls.
package net.minecraft.nbt;

public class NBTTagInt extends NBTPrimitive {
    private final int data;

    public NBTTagInt(int data) {
        this.data = data;
    }

    @Override
    Number number() {
        return Integer.valueOf(data);
    }

    @Override
    public byte func_74732_a() {
        return 3;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
