// Stand-in for Forge 1.12.2's ByteBufUtils: variable-length ints (seven bits a byte, low bits first, the
// high bit marking that another byte follows) and UTF-8 strings behind their byte length as such an int.
package net.minecraftforge.fml.common.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class ByteBufUtils {
    /** Reads a varint of at most maxSize bytes. */
    public static int readVarInt(ByteBuf buf, int maxSize) {
        // No check that maxSize is 1 to 5 is made here; Forge rejects other sizes.
        int value = 0;
        for (int i = 0; i < maxSize; i++) {
            int b = buf.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("Varint longer than " + maxSize + " bytes");
    }

    /** Writes a varint; the value must fit in maxSize bytes. */
    public static void writeVarInt(ByteBuf buf, int value, int maxSize) {
        if (maxSize < 5 && (value < 0 || value >= 1 << (7 * maxSize))) {
            throw new IllegalArgumentException("Integer " + value + " does not fit in " + maxSize + " varint bytes");
        }
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static String readUTF8String(ByteBuf buf) {
        byte[] bytes = new byte[readVarInt(buf, 2)];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeUTF8String(ByteBuf buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length, 2);
        buf.writeBytes(bytes);
    }
}
