package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.ByteBufUtils;

/**
 * The name of the session that forwarded an action, carried as an optional trailing wire string
 * and logged verbatim.
 */
public final class ForwardedBy {

    /** The longest value one field can carry. */
    public static final int MAX_LENGTH = 64;

    private ForwardedBy() { }

    /** The value to send to a client with the given Hello version: empty for a client older
     *  than 1.11.0. */
    static String forTarget(String forwardedBy, String helloVersion) {
        // A null value also gives "".
        if (forwardedBy != null && ToolkitChannel.saidAtLeast(helloVersion, ToolkitChannel.VERSION_1_11_0)) {
            return forwardedBy;
        }
        return "";
    }

    /** Replaces each control character with {@code '_'} and caps the result at
     *  {@link #MAX_LENGTH}; null becomes empty. */
    public static String fit(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(raw.length(), MAX_LENGTH));
        // Stops at 64 output chars, so a 100-char input keeps its first 64. The cap counts UTF-16
        // chars and can split a surrogate pair.
        for (int i = 0; i < raw.length() && out.length() < MAX_LENGTH; i++) {
            char c = raw.charAt(i);
            out.append(Character.isISOControl(c) ? '_' : c);
        }
        return out.toString();
    }

    /** Present, at most {@link #MAX_LENGTH} characters, and free of control characters. */
    static boolean isValid(String forwardedBy) {
        if (forwardedBy == null || forwardedBy.length() > MAX_LENGTH) {
            return false;
        }
        for (int i = 0; i < forwardedBy.length(); i++) {
            if (Character.isISOControl(forwardedBy.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Only a non-empty value is written to the wire. */
    static boolean isWritten(String forwardedBy) {
        // Empty is never written, and read gives "" when nothing trails, so empty and absent read
        // the same.
        return forwardedBy != null && !forwardedBy.isEmpty();
    }

    static void write(ByteBuf buf, String forwardedBy) {
        ByteBufUtils.writeUTF8String(buf, forwardedBy);
    }

    /** Reads the trailing value, or empty when the sender wrote none. */
    static String read(ByteBuf buf) {
        // Valid only as the last field: any bytes left after the others are read as this value.
        return buf.isReadable() ? ByteBufUtils.readUTF8String(buf) : "";
    }
}
