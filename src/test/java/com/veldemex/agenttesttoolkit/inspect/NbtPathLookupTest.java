/*
 * Exercises path parsing and NBT lookup together. NbtPath.parse splits a dotted, bracketed path
 * into key and index segments, and NbtLookup.resolve walks those segments through a compound tag.
 * resolve returns a Result that carries the leaf's type name and text and whether it is numeric;
 * for a composite value it also carries a rendering cut to the given length. Parse errors name the
 * character position where they failed, and a failed walk reports the path prefix at which the
 * value went missing.
 */
package com.veldemex.agenttesttoolkit.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;

import org.junit.jupiter.api.Test;

class NbtPathLookupTest {

    @Test
    void pathsParseQuotedKeysAndIndicesAndSayWhatIsWrong() {
        // The quoted first key keeps its colon and stays one segment, so the four segments are
        // mod:data, Items, [2] and id; prefix(3) yields the text of the first three segments with
        // the quotes included.
        NbtPath path = NbtPath.parse("\"mod:data\".Items[2].id");
        assertEquals(4, path.getSegments().size());
        assertEquals("mod:data", path.getSegments().get(0).getKey());
        assertTrue(path.getSegments().get(2).isIndex());
        assertEquals(2, path.getSegments().get(2).getIndex());
        assertEquals("\"mod:data\".Items[2]", path.prefix(3));

        // The empty key between the two dots is reported at character 3, counted from 1: the
        // second dot sits at zero-based index 2.
        assertEquals("expected a key at character 3 but found '.'",
                assertThrows(IllegalArgumentException.class, () -> NbtPath.parse("a..b")).getMessage());
        // A negative index, a trailing dot and an unclosed quote are all rejected when the path is
        // parsed.
        assertThrows(IllegalArgumentException.class, () -> NbtPath.parse("a[-1]"));
        assertThrows(IllegalArgumentException.class, () -> NbtPath.parse("a."));
        assertThrows(IllegalArgumentException.class, () -> NbtPath.parse("\"a"));
        // A quoted space does not end the path.
        assertEquals(7, NbtPath.end("\"a b\".c 5"));
    }

    @Test
    void lookupTypesTheValueReportsWhereItWentMissingAndBoundsComposites() {
        // The root holds a list of doubles, a byte array, a string and a nested compound, so each
        // kind of step can be tried.
        NBTTagCompound root = new NBTTagCompound();
        NBTTagList pos = new NBTTagList();
        pos.func_74742_a(new NBTTagDouble(1.5));
        pos.func_74742_a(new NBTTagDouble(64));
        root.func_74782_a("Pos", pos);
        root.func_74782_a("Bytes", new NBTTagByteArray(new byte[] {7, 9}));
        root.func_74778_a("Name", "Bob");
        NBTTagCompound nested = new NBTTagCompound();
        nested.func_74778_a("long", "abcdefghijklmnopqrstuvwxyz");
        root.func_74782_a("Nested", nested);

        // A scalar leaf carries its value text and no bounded rendering; the double 64 is rendered
        // as 64.0 and counts as a number.
        NbtLookup.Result y = NbtLookup.resolve(root, NbtPath.parse("Pos[1]"), 16);
        assertEquals("double", y.getType());
        assertEquals("64.0", y.getValue());
        assertTrue(y.isNumber());
        assertNull(y.getBounded());

        // Indexing into a byte array yields one element typed byte, not the array itself.
        NbtLookup.Result element = NbtLookup.resolve(root, NbtPath.parse("Bytes[1]"), 16);
        assertEquals("byte", element.getType());
        assertEquals("9", element.getValue());

        // Index 5 is past the two-entry list, and a key cannot be taken from a string; in both
        // cases missingAt is the prefix up to and including the segment that failed.
        assertEquals("Pos[5]", NbtLookup.resolve(root, NbtPath.parse("Pos[5]"), 16).getMissingAt());
        NbtLookup.Result throughString = NbtLookup.resolve(root, NbtPath.parse("Name.first"), 16);
        assertFalse(throughString.isFound());
        assertEquals("Name.first", throughString.getMissingAt());

        // The compound renders as {long:"abcdefghijklmnopqrstuvwxyz"}, which is 35 characters. A
        // limit of 16 keeps {long:" plus abcdefghi, which is 16 characters, and appends an
        // ellipsis; a limit of 64 leaves the rendering whole.
        NbtLookup.Result whole = NbtLookup.resolve(root, NbtPath.parse("Nested"), 16);
        assertEquals("compound", whole.getType());
        assertTrue(whole.getBounded().isTruncated());
        assertEquals(35, whole.getBounded().getOriginalLength());
        assertEquals("{long:\"abcdefghi...", whole.getValue());
        assertFalse(NbtLookup.resolve(root, NbtPath.parse("Nested"), 64).getBounded().isTruncated());
    }
}
