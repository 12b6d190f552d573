package com.veldemex.agenttesttoolkit.inspect;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/**
 * Resolves an NBT path against a parsed tag.
 *
 * <p>Every result carries the type at the end of the path and the value itself. The
 * type is taken from the tag's id, never guessed from the shape of the value.
 */
public final class NbtLookup {

    /** The outcome of resolving a path. */
    public static final class Result {
        /**
         * missingAt is set only when found is false, and type and value are null then. bounded is
         * non-null only for a found compound, list or typed array.
         */
        private final boolean found;
        private final String type;
        private final String value;
        private final boolean number;
        private final Truncation bounded;
        private final String missingAt;

        private Result(final boolean found, final String type, final String value,
                       final boolean number, final Truncation bounded, final String missingAt) {
            this.found = found;
            this.type = type;
            this.value = value;
            this.number = number;
            this.bounded = bounded;
            this.missingAt = missingAt;
        }

        public boolean isFound() {
            return found;
        }

        /** The type of the resolved tag, null when nothing was found. */
        public String getType() {
            return type;
        }

        /** The value as written, null when nothing was found. */
        public String getValue() {
            return value;
        }

        /** True when the resolved tag is a number. */
        public boolean isNumber() {
            return number;
        }

        public Truncation getBounded() {
            return bounded;
        }

        /** The path up to and including the step that found nothing, null when found. */
        public String getMissingAt() {
            return missingAt;
        }
    }

    private NbtLookup() {
    }

    /**
     * Resolves a path against a root compound.
     *
     * @param root the root compound
     * @param path the path to resolve
     * @param sampleMax the most characters of a composite value to quote
     */
    public static Result resolve(final NBTTagCompound root, final NbtPath path, final int sampleMax) {
        NBTBase current = root;
        // step counts the segments taken, including the one that failed. For "Pos[5]" on a list of
        // three, "Pos" resolves, the index does not, and the report points at "Pos[5]".
        int step = 0;
        for (final NbtPath.Segment segment : path.getSegments()) {
            step++;
            final NBTBase next = segment.isIndex()
                ? element(current, segment.getIndex())
                : child(current, segment.getKey());
            if (next == null) {
                return new Result(false, null, null, false, null, path.prefix(step));
            }
            current = next;
        }
        // With no segments the root itself is described. A parsed path always has at least one
        // segment.
        return describe(current, sampleMax);
    }

    /** The named child of a compound, null when the parent is not a compound or has no such key. */
    private static NBTBase child(final NBTBase parent, final String key) {
        if (!(parent instanceof NBTTagCompound)) {
            return null;
        }
        final NBTTagCompound compound = (NBTTagCompound) parent;
        // Presence is checked first so that an absent key ends the walk as missing.
        return compound.func_74764_b(key) ? compound.func_74781_a(key) : null;
    }

    /**
     * The indexed element of a list or a typed array, null when the parent holds no
     * elements or the index is past the end. A typed array's elements are read out as
     * the numbers they are, typed like a number rather than like an array.
     */
    private static NBTBase element(final NBTBase parent, final int index) {
        if (parent instanceof NBTTagList) {
            final NBTTagList list = (NBTTagList) parent;
            // Only the upper bound is checked. A parsed index is never negative, since a path
            // accepts digits only between brackets.
            return index < list.func_74745_c() ? list.func_179238_g(index) : null;
        }
        if (parent instanceof NBTTagByteArray) {
            final byte[] bytes = ((NBTTagByteArray) parent).func_150292_c();
            // A fresh tag wraps the element, so the result is typed as the element, such as
            // "byte", and read as a number rather than as the array.
            return index < bytes.length ? new NBTTagByte(bytes[index]) : null;
        }
        if (parent instanceof NBTTagIntArray) {
            final int[] ints = ((NBTTagIntArray) parent).func_150302_c();
            return index < ints.length ? new NBTTagInt(ints[index]) : null;
        }
        // A compound, a string or a number holds no indexed elements, so an index step on one of
        // them is reported as missing.
        return null;
    }

    private static Result describe(final NBTBase tag, final int sampleMax) {
        final String type = typeName(tag.func_74732_a());
        // A number never needs truncation, so bounded stays null.
        if (tag instanceof NBTPrimitive) {
            return new Result(true, type, numberText((NBTPrimitive) tag), true, null, null);
        }
        if (tag instanceof NBTTagString) {
            return new Result(true, type, ((NBTTagString) tag).func_150285_a_(), false, null, null);
        }
        // A compound, a list or a typed array: quote what it holds up to the limit.
        final Truncation bounded = Truncation.of(tag.toString(), sampleMax);
        return new Result(true, type, bounded.getText(), false, bounded, null);
    }

    private static String numberText(final NBTPrimitive tag) {
        // Each number is printed at its own width rather than widened. A byte 5 prints "5" and a
        // float 1 prints "1.0". Id 6 falls to the default as a double.
        switch (tag.func_74732_a()) {
            case 1:
                return Byte.toString(tag.func_150290_f());
            case 2:
                return Short.toString(tag.func_150289_e());
            case 3:
                return Integer.toString(tag.func_150287_d());
            case 4:
                return Long.toString(tag.func_150291_c());
            case 5:
                return Float.toString(tag.func_150288_h());
            default:
                return Double.toString(tag.func_150286_g());
        }
    }

    /** The name the format gives a tag id, "unknown" for a value it does not define. */
    static String typeName(final int id) {
        // These are the NBT format's tag ids. Anything else, including the end tag 0, is named
        // "unknown".
        switch (id) {
            case 1:
                return "byte";
            case 2:
                return "short";
            case 3:
                return "int";
            case 4:
                return "long";
            case 5:
                return "float";
            case 6:
                return "double";
            case 7:
                return "byteArray";
            case 8:
                return "string";
            case 9:
                return "list";
            case 10:
                return "compound";
            case 11:
                return "intArray";
            case 12:
                return "longArray";
            default:
                return "unknown";
        }
    }

}
