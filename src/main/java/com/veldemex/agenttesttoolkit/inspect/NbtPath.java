package com.veldemex.agenttesttoolkit.inspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A key path into an NBT tree, written as an agent writes it.
 *
 * <pre>
 *   absorptionAmount
 *   Pos[0]
 *   ActiveEffects[0].Id
 *   "namespace:key".Value
 * </pre>
 *
 * A key is plain up to the next dot, bracket or space. A key that contains any of those
 * — a mod id, for instance — is written between double quotation marks, and a quotation
 * mark or a backslash inside it is kept by putting a backslash before it. An index is a
 * whole number between the brackets. Nothing else is accepted, so a malformed path says
 * what it expects at the character it found instead of resolving to the wrong tag.
 */
public final class NbtPath {

    /** Keeps an index within the range of an int. */
    private static final int MAX_INDEX_DIGITS = 9;

    /** One step down the tree. */
    public static final class Segment {
        private final String key;
        private final int index;

        private Segment(final String key, final int index) {
            this.key = key;
            this.index = index;
        }

        public boolean isIndex() {
            return key == null;
        }

        /** The name to follow, null for an index step. */
        public String getKey() {
            return key;
        }

        /** The index to follow, meaningless for a key step. */
        public int getIndex() {
            return index;
        }
    }

    private final String text;
    private final List<Segment> segments;
    /** {@code ends[i]} is how much of {@link #text} the first {@code i + 1} segments cover. */
    private final int[] ends;

    private NbtPath(final String text, final List<Segment> segments, final int[] ends) {
        this.text = text;
        this.segments = Collections.unmodifiableList(segments);
        this.ends = ends;
    }

    /**
     * Parses a path.
     *
     * @throws IllegalArgumentException with what was expected at the character it was,
     *     when the path is not well-formed
     */
    public static NbtPath parse(final String text) {
        // Refusing empty text here means every parsed path holds at least one segment.
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("the path is empty");
        }
        final List<Segment> segments = new ArrayList<Segment>();
        final List<Integer> ends = new ArrayList<Integer>();
        int i = 0;
        // The parser starts expecting a key, so a path cannot begin with '.' or '['. After a key
        // or an index, only '.' or '[' may follow, so "Pos[0][1]" and "Pos[0].x" parse but
        // "Pos[0]x" does not.
        boolean expectKey = true;
        while (i < text.length()) {
            final char c = text.charAt(i);
            if (expectKey) {
                final StringBuilder key = new StringBuilder();
                if (c == '"') {
                    // A quoted key may be empty: the text of two quotation marks gives the key "",
                    // which a plain key cannot.
                    i = readQuoted(text, i, key);
                } else {
                    while (i < text.length() && !isSpecial(text.charAt(i))) {
                        key.append(text.charAt(i));
                        i++;
                    }
                    // An empty plain key means a special character came where a key should start,
                    // as in "a..b", ".a" or "]x".
                    if (key.length() == 0) {
                        throw new IllegalArgumentException(i < text.length()
                            ? "expected a key at character " + (i + 1) + " but found '" + text.charAt(i) + "'"
                            : "expected a key at the end of the path");
                    }
                }
                segments.add(new Segment(key.toString(), -1));
                // ends keeps the offset just past each segment, so prefix can quote the path
                // exactly as typed, quotes and escapes included.
                ends.add(i);
                expectKey = false;
            } else if (c == '.') {
                i++;
                // Without this check a trailing dot would leave the loop still expecting a key,
                // and the path would be accepted.
                if (i == text.length()) {
                    throw new IllegalArgumentException("the path ends with a dot");
                }
                expectKey = true;
            } else if (c == '[') {
                // The first ']' after the bracket closes it. Everything between must be digits, so
                // "[1.5]", "[ 1]" and "[-1]" are refused.
                final int close = text.indexOf(']', i);
                if (close < 0) {
                    throw new IllegalArgumentException(
                        "'[' at character " + (i + 1) + " is never closed");
                }
                final String digits = text.substring(i + 1, close);
                // Nine digits keep the value below 1,000,000,000, inside an int, so parseInt
                // cannot throw. A tenth digit is refused even when the value would fit.
                if (digits.isEmpty() || digits.length() > MAX_INDEX_DIGITS || !allDigits(digits)) {
                    throw new IllegalArgumentException(
                        "'[" + digits + "]' is not an index; an index is a whole number of 0 or more");
                }
                segments.add(new Segment(null, Integer.parseInt(digits)));
                i = close + 1;
                ends.add(i);
            } else {
                throw new IllegalArgumentException(
                    "expected '.' or '[' at character " + (i + 1) + " but found '" + c
                        + "'; a key with a dot, a bracket, a quote or a space is written in double quotes");
            }
        }
        final int[] endArray = new int[ends.size()];
        for (int k = 0; k < endArray.length; k++) {
            endArray[k] = ends.get(k);
        }
        return new NbtPath(text, segments, endArray);
    }

    /**
     * Where a path ends inside a line of command text: the first whitespace outside
     * double quotes. A quoted key may contain a space, so the end is found by quote
     * rather than by asking for the next space.
     */
    public static int end(final String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            // Only inside quotes does a backslash protect the next character. The i + 1 check
            // leaves a final backslash as an ordinary character.
            if (quoted && c == '\\' && i + 1 < line.length()) {
                i++; // an escaped character does not end the key
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                return i;
            }
        }
        // For the line "\"a b\".c 5" this returns 7: the space inside the quotes is skipped and
        // the one after c ends the path.
        return line.length();
    }

    public List<Segment> getSegments() {
        return segments;
    }

    /** The path exactly as it was written, up to and including {@code steps} segments. */
    public String prefix(final int steps) {
        if (steps <= 0) {
            return "";
        }
        // Steps past the last segment are clamped to the whole path. For "a.b[2]" ends is {1, 3,
        // 6}, so prefix(2) is "a.b".
        return text.substring(0, ends[Math.min(steps, ends.length) - 1]);
    }

    /** The path exactly as it was written. */
    @Override
    public String toString() {
        return text;
    }

    /**
     * Reads a quoted key starting at the quotation mark, returning the index just past
     * the closing mark.
     */
    private static int readQuoted(final String text, final int open, final StringBuilder key) {
        int i = open + 1;
        while (i < text.length()) {
            final char c = text.charAt(i);
            // Only \" and \\ are escapes. A backslash before any other character is kept as
            // written, together with that character.
            if (c == '\\' && i + 1 < text.length()
                && (text.charAt(i + 1) == '"' || text.charAt(i + 1) == '\\')) {
                key.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '"') {
                return i + 1;
            }
            key.append(c);
            i++;
        }
        throw new IllegalArgumentException(
            "the quote at character " + (open + 1) + " is never closed");
    }

    private static boolean isSpecial(final char c) {
        // ']' counts as special, so a stray closing bracket ends a plain key and is then refused
        // as neither '.' nor '['.
        return c == '.' || c == '[' || c == ']' || c == '"' || Character.isWhitespace(c);
    }

    private static boolean allDigits(final String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

}
