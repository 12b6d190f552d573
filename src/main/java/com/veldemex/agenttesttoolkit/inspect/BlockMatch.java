package com.veldemex.agenttesttoolkit.inspect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pure half of {@code /devtool find block}: the parsing and matching that decide whether a
 * state is the one asked for. Kept free of game objects so it is testable without Minecraft.
 *
 * <p>A block-state property is either <em>stored</em> in the metadata or <em>computed</em> from
 * the surroundings. Only stored properties can be matched reliably.
 */
public final class BlockMatch {

    private BlockMatch() {
    }

    /**
     * Parse {@code name=value,name=value}.
     *
     * @return the pairs in the order written, or {@code null} when the text is not that shape
     *         (empty, an empty name or value, a repeated name, more than one {@code =})
     */
    public static Map<String, String> parseState(final String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        final Map<String, String> wanted = new LinkedHashMap<String, String>();
        // The -1 limit keeps trailing empty pieces, so "a=1," yields an empty pair and is refused
        // instead of being dropped silently.
        for (final String pair : text.split(",", -1)) {
            final int eq = pair.indexOf('=');
            // eq <= 0 refuses a pair with no '=' (-1) and one with an empty name ("=x"). The
            // second test refuses an empty value ("a="); the third refuses "a=b=c".
            if (eq <= 0 || eq == pair.length() - 1 || pair.indexOf('=', eq + 1) >= 0) {
                return null;
            }
            // put returns the earlier value, so a repeated name is refused even with the same
            // value, as in "a=1,a=1".
            if (wanted.put(pair.substring(0, eq), pair.substring(eq + 1)) != null) {
                return null;
            }
        }
        // Insertion order is kept, so firstImpossible reports the first bad pair as the user wrote
        // it.
        return Collections.unmodifiableMap(wanted);
    }

    /**
     * The first requested pair that cannot be matched.
     *
     * @param allowed every value each matchable property can hold
     * @param wanted  the requested pairs
     * @return the first pair whose property is not allowed or whose value is not one of its
     *         values, as {@code name=value}, or {@code null} when every pair is possible
     */
    public static String firstImpossible(final Map<String, List<String>> allowed,
                                         final Map<String, String> wanted) {
        for (final Map.Entry<String, String> entry : wanted.entrySet()) {
            final List<String> values = allowed.get(entry.getKey());
            // A property that cannot be matched has no entry. Values are compared exactly, so case
            // matters.
            if (values == null || !values.contains(entry.getValue())) {
                return entry.getKey() + "=" + entry.getValue();
            }
        }
        return null;
    }

    /**
     * Whether a property is stored in the metadata at one state: true when setting it to some
     * value would change the metadata.
     *
     * @param metaNow      the metadata of the state
     * @param metaPerValue the metadata of the state with the property set to each of its values
     */
    public static boolean isStoredAt(final int metaNow, final int[] metaPerValue) {
        // An empty value array returns false. If every value gives the current metadata, the
        // property is computed at this state.
        for (final int meta : metaPerValue) {
            if (meta != metaNow) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the state satisfies every requested pair. Vacuously true for an empty request,
     * which matches every state of the block.
     */
    public static boolean matches(final Map<String, String> wanted, final Map<String, String> actual) {
        for (final Map.Entry<String, String> entry : wanted.entrySet()) {
            // A property the state lacks reads as null, which no requested value equals.
            if (!entry.getValue().equals(actual.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
