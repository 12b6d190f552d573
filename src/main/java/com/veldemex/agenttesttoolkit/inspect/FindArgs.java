package com.veldemex.agenttesttoolkit.inspect;

import java.util.Arrays;
import java.util.Locale;

/**
 * Parses the arguments of {@code find block}.
 *
 * <p>Kept out of the command class so it is exercised without Minecraft.
 */
public final class FindArgs {

    public static final int DEFAULT_LIMIT = 64;
    public static final int MAX_LIMIT = 1024;

    public final String block;
    public final String state;
    public final String[] coordinates;
    public final int limit;

    private FindArgs(final String block, final String state, final String[] coordinates, final int limit) {
        this.block = block;
        this.state = state;
        this.coordinates = coordinates;
        this.limit = limit;
    }

    /**
     * @return the parsed arguments, or {@code null} when the shape is wrong or the limit is
     *         not a number in range
     */
    public static FindArgs parse(final String[] args) {
        // The shortest form is eight words: "block", the block, and six coordinates.
        if (args == null || args.length < 8 || !"block".equals(args[0].toLowerCase(Locale.ROOT))) {
            return null;
        }

        int end = args.length;
        int limit = DEFAULT_LIMIT;

        // The limit is only ever taken from the last two words.
        if (end >= 10 && "limit".equals(args[end - 2].toLowerCase(Locale.ROOT))) {
            try {
                limit = Integer.parseInt(args[end - 1]);
            } catch (final NumberFormatException notNumber) {
                return null;
            }
            // Accepted limits run from 1 to MAX_LIMIT inclusive.
            if (limit < 1 || limit > MAX_LIMIT) {
                return null;
            }
            end -= 2;
        }

        // Once any limit is removed, 8 words means no state and 9 means a state after the block.
        final boolean withState = end == 9;
        if (end != 8 && !withState) {
            return null;
        }

        // A state word must contain '='.
        final String state = withState ? args[2] : null;
        if (state != null && state.indexOf('=') < 0) {
            return null;
        }

        // A state written where a coordinate belongs is refused.
        final int first = withState ? 3 : 2;
        // These are the six coordinates x1 y1 z1 x2 y2 z2, copied as text. They are not checked as
        // numbers here.
        final String[] coordinates = Arrays.copyOfRange(args, first, first + 6);
        for (final String word : coordinates) {
            if (word.indexOf('=') >= 0) {
                return null;
            }
        }

        return new FindArgs(args[1], state, coordinates, limit);
    }
}
