// Stand-in for Minecraft 1.12.2's JsonToNBT: reads NBT back from the text its tags write.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class JsonToNBT {
    private final String text;
    private int cursor;

    private JsonToNBT(String text) {
        this.text = text;
    }

    /** getTagFromJson */
    public static NBTTagCompound func_180713_a(String json) throws NBTException {
        JsonToNBT reader = new JsonToNBT(json);
        NBTBase tag = reader.value();
        reader.skip();
        if (!(tag instanceof NBTTagCompound) || reader.cursor != json.length()) {
            throw new NBTException("Expected a compound", json, reader.cursor);
        }
        return (NBTTagCompound) tag;
    }

    private NBTBase value() throws NBTException {
        skip();
        char c = peek();
        if (c == '{') {
            cursor++;
            NBTTagCompound compound = new NBTTagCompound();
            while (!consume('}')) {
                if (compound.func_150296_c().size() > 0) {
                    expect(',');
                }
                skip();
                String key = peek() == '"' ? quoted() : word();
                expect(':');
                compound.func_74782_a(key, value());
            }
            return compound;
        }
        if (c == '[') {
            cursor++;
            // Only B; and I; arrays are read here, while the game also reads L; long arrays.
            if (text.startsWith("B;", cursor) || text.startsWith("I;", cursor)) {
                boolean bytes = text.charAt(cursor) == 'B';
                cursor += 2;
                List<Long> numbers = new ArrayList<Long>();
                while (!consume(']')) {
                    if (!numbers.isEmpty()) {
                        expect(',');
                    }
                    skip();
                    String w = word();
                    numbers.add(Long.parseLong(bytes ? w.substring(0, w.length() - 1) : w));
                }
                if (bytes) {
                    byte[] data = new byte[numbers.size()];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = numbers.get(i).byteValue();
                    }
                    return new NBTTagByteArray(data);
                }
                int[] data = new int[numbers.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = numbers.get(i).intValue();
                }
                return new NBTTagIntArray(data);
            }
            NBTTagList list = new NBTTagList();
            while (!consume(']')) {
                if (list.func_74745_c() > 0) {
                    expect(',');
                }
                list.func_74742_a(value());
            }
            return list;
        }
        if (c == '"') {
            return new NBTTagString(quoted());
        }
        return primitive(word());
    }

    private NBTBase primitive(String w) throws NBTException {
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String number = w.substring(0, w.length() - 1);
            // No case handles the s suffix, so 5s comes back as the string 5s, where the game
            // reads a short. Also, true and false stay strings here, where the game reads bytes 1
            // and 0.
            switch (last) {
                case 'b':
                    return new NBTTagByte(Byte.parseByte(number));
                case 'l':
                    return new NBTTagLong(Long.parseLong(number));
                case 'd':
                    return new NBTTagDouble(Double.parseDouble(number));
                case 'f':
                    return new NBTTagFloat(Float.parseFloat(number));
                default:
                    return w.contains(".") ? new NBTTagDouble(Double.parseDouble(w)) : new NBTTagInt(Integer.parseInt(w));
            }
        } catch (RuntimeException e) {
            return new NBTTagString(w);
        }
    }

    private String quoted() throws NBTException {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (cursor < text.length() && text.charAt(cursor) != '"') {
            char c = text.charAt(cursor++);
            out.append(c == '\\' && cursor < text.length() ? text.charAt(cursor++) : c);
        }
        expect('"');
        return out.toString();
    }

    private String word() throws NBTException {
        int start = cursor;
        while (cursor < text.length() && ",:]}".indexOf(text.charAt(cursor)) < 0 && !Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
        if (start == cursor) {
            throw new NBTException("Expected a value", text, cursor);
        }
        return text.substring(start, cursor);
    }

    private void skip() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private char peek() throws NBTException {
        if (cursor >= text.length()) {
            throw new NBTException("Unexpected end", text, cursor);
        }
        return text.charAt(cursor);
    }

    private boolean consume(char c) throws NBTException {
        skip();
        if (peek() == c) {
            cursor++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws NBTException {
        if (!consume(c)) {
            throw new NBTException("Expected '" + c + "'", text, cursor);
        }
    }
}
