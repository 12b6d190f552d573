/*
 * Cuts a string to a character limit, appends a marker when it cuts, and keeps the original length
 * and a cut flag beside the result.
 */
package com.veldemex.agenttesttoolkit.inspect;

/**
 * A text cut to a limit, remembering whether it was cut and how long it was.
 *
 * <p>Used to quote a compound, list or array value from NBT without flooding the log.
 */
public final class Truncation {

    /** Appended to a cut text, so a reader sees that more followed. */
    static final String MARK = "...";

    private final String text;
    private final boolean truncated;
    /**
     * Length of the text before any cut, so a reader can tell how much was dropped.
     */
    private final int originalLength;

    private Truncation(final String text, final boolean truncated, final int originalLength) {
        this.text = text;
        this.truncated = truncated;
        this.originalLength = originalLength;
    }

    /**
     * The text, or its first {@code max} characters followed by {@value #MARK} when it is longer.
     * A negative limit counts as zero.
     */
    public static Truncation of(final String text, final int max) {
        // For example, `of("abcdef", 4)` gives "abcd...", truncated, length 6, while `of("abc",
        // -1)` uses limit 0 and gives "...".
        final int limit = Math.max(0, max);
        if (text.length() <= limit) {
            return new Truncation(text, false, text.length());
        }
        // The marker is added after the limit, so a cut text is `limit + 3` characters long.
        return new Truncation(text.substring(0, limit) + MARK, true, text.length());
    }

    /** The text as quoted: whole, or cut and marked. */
    public String getText() {
        return text;
    }

    /** True when the text was longer than the limit. */
    public boolean isTruncated() {
        return truncated;
    }

    /** The length of the text before any cut. */
    public int getOriginalLength() {
        return originalLength;
    }
}
