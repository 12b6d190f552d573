// Stand-in for Minecraft 1.12.2's NBTTagCompound: only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class NBTTagCompound extends NBTBase {
    /** Keys the text form writes without quotes. */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    /**
     * Keys keep their insertion order, so the text form lists them in the order they were set,
     * while the game's compound keeps them in a hash map with no fixed order.
     */
    private final Map<String, NBTBase> tags = new LinkedHashMap<String, NBTBase>();

    /** getKeySet */
    public java.util.Set<String> func_150296_c() {
        return tags.keySet();
    }

    /** getCompoundTag: an empty compound when absent or of another type. */
    public NBTTagCompound func_74775_l(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    /** setTag */
    public void func_74782_a(String key, NBTBase value) {
        tags.put(key, value);
    }

    /** setInteger */
    public void func_74768_a(String key, int value) {
        tags.put(key, new NBTTagInt(value));
    }

    /** setLong */
    public void func_74772_a(String key, long value) {
        tags.put(key, new NBTTagLong(value));
    }

    /** setString */
    public void func_74778_a(String key, String value) {
        tags.put(key, new NBTTagString(value));
    }

    /** setBoolean: stored as a byte 1 or 0. */
    public void func_74757_a(String key, boolean value) {
        tags.put(key, new NBTTagByte((byte) (value ? 1 : 0)));
    }

    /** hasKey */
    public boolean func_74764_b(String key) {
        return tags.containsKey(key);
    }

    /** getTag: null when absent. */
    public NBTBase func_74781_a(String key) {
        return tags.get(key);
    }

    /** getInteger: 0 when absent or not a number. */
    public int func_74762_e(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTPrimitive ? ((NBTPrimitive) tag).func_150287_d() : 0;
    }

    /** getLong: 0 when absent or not a number. */
    public long func_74763_f(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTPrimitive ? ((NBTPrimitive) tag).func_150291_c() : 0L;
    }

    /** getBoolean: a non-zero byte. */
    public boolean func_74767_n(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTPrimitive && ((NBTPrimitive) tag).func_150290_f() != 0;
    }

    /** getString: "" when absent or not a string. */
    public String func_74779_i(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTTagString ? ((NBTTagString) tag).func_150285_a_() : "";
    }

    /** getTagList: the list under the key when its elements have the given type (or it is empty), else a new empty list. */
    public NBTTagList func_150295_c(String key, int type) {
        NBTBase tag = tags.get(key);
        if (tag instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) tag;
            if (list.func_74745_c() == 0 || list.elementType() == type) {
                return list;
            }
        }
        return new NBTTagList();
    }

    @Override
    public byte func_74732_a() {
        return 10;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> entry : tags.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            String key = entry.getKey();
            out.append(PLAIN_KEY.matcher(key).matches() ? key : NBTTagString.quote(key))
                    .append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagCompound && tags.equals(((NBTTagCompound) other).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
