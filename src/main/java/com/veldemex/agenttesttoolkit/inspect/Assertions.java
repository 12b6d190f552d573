package com.veldemex.agenttesttoolkit.inspect;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The pure half of {@code /devtool assert}: from what was <em>observed</em>, decide pass or
 * fail, and say why. No game objects are touched here.
 */
public final class Assertions {

    /**
     * Translation keys of the assertion failures.
     *
     * <p>A result knows its {@link Outcome}, and from it its failure key, so handlers forward the
     * key instead of choosing a translation themselves.
     */
    public static final String KEY_FAILED = "devtool.assert.failed";

    /** @see #KEY_FAILED */
    public static final String KEY_UNLOADED = "devtool.assert.unloaded";

    /** @see #KEY_FAILED */
    public static final String KEY_AMBIGUOUS = "devtool.assert.ambiguous";

    private Assertions() {
    }

    /**
     * The three outcomes an assertion can have. {@link #FAIL} and {@link #UNLOADED} are kept
     * apart so a test can tell a wrong value from a value that could not be read.
     */
    public enum Outcome {
        PASS,
        FAIL,
        UNLOADED;

        /** The lowercase name written into the {@code result} record field. */
        public String recordName() {
            // Locale.ROOT keeps the lowercasing independent of the default locale. Under a Turkish
            // locale, "FAIL" would otherwise become "faıl" with a dotless i.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The verdict, carrying the expected value and what was observed about it. */
    public static final class Result {
        private final Outcome outcome;
        private final String expected;
        private final String observed;
        private final String note;
        private final boolean ambiguous;

        Result(final Outcome outcome, final String expected, final String observed, final String note) {
            // Only a name matching several modifiers passes true; every other result is
            // unambiguous.
            this(outcome, expected, observed, note, false);
        }

        Result(final Outcome outcome, final String expected, final String observed,
               final String note, final boolean ambiguous) {
            this.outcome = outcome;
            this.expected = expected;
            this.observed = observed;
            this.note = note;
            this.ambiguous = ambiguous;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public String getExpected() {
            return expected;
        }

        public String getObserved() {
            return observed;
        }

        /** A short human note, or {@code null}. */
        public String getNote() {
            return note;
        }

        public boolean passed() {
            return outcome == Outcome.PASS;
        }

        /**
         * The translation key describing this result if it did not pass, or {@code null} if it did.
         *
         * <p>An ambiguous {@code modifier} is a {@link Outcome#FAIL}, but it is not the same thing
         * as a mismatched value, so it gets its own text.
         */
        public String failureKey() {
            // PASS falls through to the default and yields null, so a passing result never has a
            // failure key.
            switch (outcome) {
                case FAIL:
                    return ambiguous ? KEY_AMBIGUOUS : KEY_FAILED;
                case UNLOADED:
                    return KEY_UNLOADED;
                default:
                    return null;
            }
        }
    }

    /** A count must equal the expectation to pass. */
    public static Result count(final long expected, final long observed) {
        // Both sides are carried as text so every result has the same shape, whatever was
        // compared.
        return new Result(expected == observed ? Outcome.PASS : Outcome.FAIL,
                Long.toString(expected), Long.toString(observed), null);
    }

    /** Whether an entity is present, treating a found entity as alive. */
    public static Result presence(final boolean expectPresent, final boolean found,
                                  final Boolean regionLoaded) {
        // With no dead flag, a found entity is always judged present.
        return presence(expectPresent, found, false, regionLoaded);
    }

    /**
     * Whether an entity is present. A found entity counts as present only while it is alive.
     *
     * @param dead whether a found entity is already dead, about to leave the world; it then
     *             counts as absent
     * @param regionLoaded whether its region is loaded, or {@code null} when there is no position
     *                     to check
     */
    public static Result presence(final boolean expectPresent, final boolean found, final boolean dead,
                                  final Boolean regionLoaded) {
        final String expected = expectPresent ? "present" : "absent";

        // A found entity is judged without looking at regionLoaded; the region only matters when
        // nothing was found.
        if (found) {
            if (dead) {
                return new Result(expectPresent ? Outcome.FAIL : Outcome.PASS,
                        expected, "absent", "dead, about to leave the world");
            }
            return new Result(expectPresent ? Outcome.PASS : Outcome.FAIL, expected, "present", null);
        }
        // Without a position, "not found" cannot be told apart from "not loaded". The result is
        // UNLOADED and never PASS, even when absence was expected.
        if (regionLoaded == null) {
            return new Result(Outcome.UNLOADED, expected, "notFound",
                    "no position to check; the entity is not loaded, or is absent");
        }
        if (!regionLoaded) {
            return new Result(Outcome.UNLOADED, expected, "notFound", "region not loaded");
        }
        // Only a loaded region makes "not found" mean absent.
        return new Result(expectPresent ? Outcome.FAIL : Outcome.PASS, expected, "absent", null);
    }

    /** Exact match. */
    public static Result equalsText(final String expected, final String observed) {
        // A null expectation never matches, not even a null observation; a null observation is
        // reported as "none".
        final boolean same = expected != null && expected.equals(observed);
        return new Result(same ? Outcome.PASS : Outcome.FAIL, expected, observed == null ? "none" : observed, null);
    }

    /** {@code within}: the distance must not exceed the radius. */
    public static Result withinRadius(final double radius, final double distance) {
        // The bound is inclusive, so a distance equal to the radius passes. A NaN distance
        // compares false and fails.
        final boolean inside = distance <= radius;
        return new Result(inside ? Outcome.PASS : Outcome.FAIL,
                "within " + format(radius), format(distance), null);
    }

    /**
     * {@code attribute}: compares both values rounded to two decimal places, so an expectation
     * carrying small conversion error does not fail on it.
     *
     * @param expected the value the test supplies
     * @param observed the value read, or {@code null} if the attribute does not exist
     */
    public static Result attributeValue(final double expected, final Double observed) {
        if (observed == null) {
            return new Result(Outcome.FAIL, format(expected), "absent", "no such attribute");
        }
        // Compared as two-place text. 0.1 + 0.2 gives 0.30000000000000004, which renders "0.30"
        // and equals an expected 0.3. Values straddling a rounding edge still differ: 1.004 gives
        // "1.00" but 1.006 gives "1.01".
        final boolean same = format(expected).equals(format(observed));
        return new Result(same ? Outcome.PASS : Outcome.FAIL, format(expected), format(observed), null);
    }

    /**
     * {@code health} compares the same way as {@link #attributeValue}: rounded to two decimal
     * places.
     *
     * @param expected the health the test supplies, in points
     * @param observed the health actually read, in points
     */
    public static Result health(final double expected, final double observed) {
        // The double is boxed here, so it is never null and the "no such attribute" branch cannot
        // be reached through health.
        return attributeValue(expected, observed);
    }

    /**
     * {@code health} of an entity whose position is not loaded: its health is not readable,
     * which is a not-loaded outcome.
     */
    public static Result healthUnloaded(final double expected) {
        return new Result(Outcome.UNLOADED, format(expected), "notFound", "region not loaded");
    }

    /**
     * {@code modifier}: a modifier on the entity named by UUID or by name, and optionally of a
     * given amount.
     *
     * <p>A name does not have to be unique, so a name matching more than one modifier fails as
     * ambiguous, and the fix is named: assert it by UUID.
     *
     * @param reference a UUID or a name
     * @param amount    the expected amount, or {@code null} for presence only
     * @param modifiers the attribute's modifiers, or {@code null} when the attribute does not exist
     */
    public static Result modifier(final String reference, final Double amount,
                                  final List<Attributes.Modifier> modifiers) {
        // The expected text is built before the null check, so even the missing-attribute failure
        // reports what was asked for.
        final String expected = amount == null ? "present" : "amount " + format(amount);
        if (modifiers == null) {
            return new Result(Outcome.FAIL, expected, "absent", "no such attribute");
        }

        // A UUID-shaped reference is matched against UUIDs only, ignoring case; any other
        // reference is matched against names exactly, including case.
        final boolean byUuid = Attributes.looksLikeUuid(reference);
        final List<Attributes.Modifier> matches = new ArrayList<>();
        for (final Attributes.Modifier modifier : modifiers) {
            if (byUuid ? modifier.getUuid().equalsIgnoreCase(reference)
                    : reference.equals(modifier.getName())) {
                matches.add(modifier);
            }
        }

        if (matches.isEmpty()) {
            return new Result(Outcome.FAIL, expected, "absent", null);
        }
        // Several matches fail with the ambiguous flag, so failureKey gives KEY_AMBIGUOUS.
        // Duplicate UUIDs land here too.
        if (matches.size() > 1) {
            return new Result(Outcome.FAIL, expected, matches.size() + " matches",
                    "name matches several modifiers; assert by UUID", true);
        }

        final Attributes.Modifier match = matches.get(0);
        final String observed = "amount " + format(match.getAmount());
        // A presence-only check passes on a single match but still reports the amount it saw.
        if (amount == null) {
            return new Result(Outcome.PASS, expected, observed, null);
        }
        // The amount is compared at two places, the same way as attribute values.
        final boolean same = format(amount).equals(format(match.getAmount()));
        return new Result(same ? Outcome.PASS : Outcome.FAIL, expected, observed, null);
    }

    /**
     * {@code nbt}: the value at the path, compared as text.
     *
     * <p>One exception: when the observed value is a number and both sides parse as numbers, they
     * compare numerically, rounded to two decimal places.
     *
     * @param expected         the value the test supplies
     * @param found            whether the path was found
     * @param observed         the value read
     * @param observedIsNumber whether the value read is a numeric tag
     */
    public static Result nbtValue(final String expected, final boolean found, final String observed,
                                 final boolean observedIsNumber) {
        if (!found) {
            return new Result(Outcome.FAIL, expected, "missing", null);
        }
        // Numbers are tried only when the tag read is numeric, so numeric-looking text in a string
        // tag compares as text. The observed side is parsed only if the expected side parsed.
        final BigDecimal expectedNumber = observedIsNumber ? decimal(expected) : null;
        final BigDecimal observedNumber = expectedNumber == null ? null : decimal(observed);
        final boolean same;
        if (expectedNumber != null && observedNumber != null) {
            // Two places, so values differing only by float round-trip error still compare equal.
            same = twoPlaces(expectedNumber).equals(twoPlaces(observedNumber));
        } else {
            // This is also the path when either side fails to parse, such as "abc" against a
            // numeric tag.
            same = expected != null && expected.equals(observed);
        }
        return new Result(same ? Outcome.PASS : Outcome.FAIL, expected, observed, null);
    }

    /** Whether {@link #nbtValue} will compare these by number rather than by text. */
    public static boolean nbtComparesAsNumbers(final String expected, final String observed,
                                               final boolean observedIsNumber) {
        // This must keep the same condition as nbtValue, or it will misreport which comparison was
        // made.
        return observedIsNumber && decimal(expected) != null && decimal(observed) != null;
    }

    private static BigDecimal decimal(final String text) {
        // The null check is needed: the BigDecimal constructor throws NullPointerException, which
        // the catch below does not handle.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // Exponent forms such as "1E+3" parse; "NaN" and "Infinity" do not, so they fall back
            // to text.
            return new BigDecimal(text);
        } catch (final NumberFormatException notANumber) {
            return null;
        }
    }

    private static String twoPlaces(final BigDecimal value) {
        // setScale gives both sides scale 2, so 1.5 and 1.50 compare equal. toPlainString keeps
        // 1E+3 as "1000.00" rather than exponent form.
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * {@code nbt} whose position is not loaded: its data is not readable, which is a not-loaded
     * outcome.
     */
    public static Result nbtUnloaded(final String expected) {
        return new Result(Outcome.UNLOADED, expected, "notFound", "region not loaded");
    }

    /** A fixed two-decimal rendering, so equality does not turn on double formatting. */
    private static String format(final double value) {
        // Locale.ROOT always uses '.', so 1.5 renders "1.50" and never "1,50".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
