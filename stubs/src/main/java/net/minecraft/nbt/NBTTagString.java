// Stand-in for Minecraft 1.12.2's NBTTagString: only the members this mod calls.
package net.minecraft.nbt;

public class NBTTagString extends NBTBase {
    private final String data;

    public NBTTagString(String data) {
        this.data = data;
    }

    /** getString */
    public String func_150285_a_() {
        return data;
    }

    @Override
    public byte func_74732_a() {
        return 8;
    }

    /** Quoted, with quotes and backslashes escaped. */
    @Override
    public String toString() {
        return quote(data);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagString && data.equals(((NBTTagString) other).data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
