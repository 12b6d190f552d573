/*
 * Checks the pure comparison helpers of Assertions, each turning an expectation and an observation
 * into a Result with an outcome, an observed text and a failure key. They cover entity presence
 * weighed against whether a loaded region was checked, and attribute modifiers matched by UUID or
 * by a name that must be unique. They also cover numeric, radius, NBT tag and plain text
 * comparisons.
 */
package com.veldemex.agenttesttoolkit.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssertionsTest {

    @Test
    void presenceIsUnloadedUnlessALoadedRegionProvesAbsence() {
        // Fails while reporting absent, so the observed text comes from the second argument rather
        // than the expectation.
        Assertions.Result dead = Assertions.presence(true, true, true, null);
        assertEquals(Assertions.Outcome.FAIL, dead.getOutcome());
        assertEquals("absent", dead.getObserved());
        assertTrue(Assertions.presence(false, true, true, null).passed());

        // Absence was expected, yet with no region to check it is not a pass.
        Assertions.Result unknown = Assertions.presence(false, false, null);
        assertEquals(Assertions.KEY_UNLOADED, unknown.failureKey());
        // In the three-argument form, a false first argument passes only when the third is true,
        // while null or false there gives KEY_UNLOADED. A true first argument with a false second
        // fails as KEY_FAILED.
        assertEquals(Assertions.KEY_UNLOADED, Assertions.presence(false, false, false).failureKey());
        assertTrue(Assertions.presence(false, false, true).passed());
        assertEquals(Assertions.KEY_FAILED, Assertions.presence(true, false, true).failureKey());
        assertNull(Assertions.presence(true, true, true).failureKey());
    }

    @Test
    void modifiersMatchByUuidOrByAUniqueName() {
        List<Attributes.Modifier> modifiers = Arrays.asList(
                new Attributes.Modifier("00000000-0000-0000-0000-0000000000aa", "boost", 0, 0.5),
                new Attributes.Modifier("00000000-0000-0000-0000-0000000000bb", "boost", 1, 0.25),
                new Attributes.Modifier("00000000-0000-0000-0000-0000000000cc", "armor", 0, 2.0));

        // Two modifiers share the name boost, so a name lookup is ambiguous and reports the count.
        // The UUID form matches despite the upper-case letters.
        Assertions.Result twice = Assertions.modifier("boost", null, modifiers);
        assertEquals(Assertions.KEY_AMBIGUOUS, twice.failureKey());
        assertEquals("2 matches", twice.getObserved());
        assertTrue(Assertions.modifier("00000000-0000-0000-0000-0000000000BB", 0.25, modifiers).passed());
        Assertions.Result wrongAmount = Assertions.modifier("armor", 3.0, modifiers);
        assertEquals(Assertions.KEY_FAILED, wrongAmount.failureKey());
        // The observed amount is printed with two decimals, so 2.0 shows as "amount 2.00".
        assertEquals("amount 2.00", wrongAmount.getObserved());
        // A null modifier list and an unknown name both read as absent.
        assertEquals("absent", Assertions.modifier("armor", null, null).getObserved());
        assertEquals("absent", Assertions.modifier("speed", null, modifiers).getObserved());
    }

    @Test
    void numbersCompareAtTwoPlacesOnlyWhenTheTagIsNumeric() {
        // 0.1 + 0.2 is not exactly 0.3 as a double, yet passes because values compare at two
        // places.
        assertTrue(Assertions.attributeValue(0.3, 0.1 + 0.2).passed());
        assertEquals("absent", Assertions.attributeValue(1, null).getObserved());
        // 5.001 would round to 5.00 yet fails, so the radius check is not rounded and accepts the
        // bound itself.
        assertTrue(Assertions.withinRadius(5, 5).passed());
        assertFalse(Assertions.withinRadius(5, 5.001).passed());

        // The last argument decides number or text comparison, and with it set "20" equals "20.0".
        assertTrue(Assertions.nbtValue("20", true, "20.0", true).passed());
        assertTrue(Assertions.nbtComparesAsNumbers("20", "20.0", true));
        // Numeric-looking text in a string tag is compared as text.
        assertFalse(Assertions.nbtValue("20", true, "20.0", false).passed());
        assertFalse(Assertions.nbtComparesAsNumbers("20", "20.0", false));
        // An absent tag reads as missing, a null text as none.
        assertEquals("missing", Assertions.nbtValue("1", false, null, false).getObserved());
        assertTrue(Assertions.equalsText("-1", "-1").passed());
        assertEquals("none", Assertions.equalsText("0", null).getObserved());
    }
}
