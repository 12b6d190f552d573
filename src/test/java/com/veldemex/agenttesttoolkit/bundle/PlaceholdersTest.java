/*
 * Tests Placeholders, which replaces ${...} names in a command line with values from a
 * PlaceholderSource and can also check a line without any source. The BOUND source below answers
 * the operator names and two fixture handles, so each test can drive substitution to success, to
 * an unbound name, or to a value that is refused. substitute either returns the rewritten line or
 * throws a PlaceholderException whose key tells unbound from unsafe, while validate returns one
 * message per unknown name.
 */
package com.veldemex.agenttesttoolkit.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class PlaceholdersTest {

    /** Operator Dev is bound, fixture "door" is claimed; nothing else is. */
    private static final PlaceholderSource BOUND = new PlaceholderSource() {
        public String operatorName() {
            return "Dev";
        }

        public String operatorUuid() {
            return "0-0-0-0-1";
        }

        public String operatorSelector() {
            return "@p[name=Dev]";
        }

        // Every handle other than these two gives null, which the tests expect to surface as
        // unbound; the "a.b" value holds a space, and substituting it is expected to throw
        // KEY_UNSAFE.
        public String fixtureUuid(String handle) {
            return "door".equals(handle) ? "1-2-3-4-5" : "a.b".equals(handle) ? "has space" : null;
        }

        // Ignores the name and always returns the same hint, which the unbound exception is
        // expected to wrap into its detail text.
        public String unboundHint(String name) {
            return "devtool fixture claim x";
        }
    };

    @Test
    void substitutesKnownNamesLiterally() throws PlaceholderException {
        // Each known name is replaced by the source's value as given, and a bare $1 without braces
        // passes through untouched.
        assertEquals("tp Dev @p[name=Dev] 1-2-3-4-5 $1",
                Placeholders.substitute("tp ${operator.name} ${operator.selector} ${fixture.door.uuid} $1", BOUND));
        // An unclosed "${" is left as written rather than reported or thrown on.
        assertEquals("say ${ unclosed", Placeholders.substitute("say ${ unclosed", BOUND));
    }

    @Test
    void unknownNamesAreReportedIncludingFixtureUuidWithoutHandle() {
        // validate lists unknown names in the order they occur; ${fixture.a.b.uuid} is not among
        // them, so a dotted handle passes validation and is refused only when substitute meets its
        // value.
        assertEquals(Arrays.asList("unknown placeholder ${fixture.uuid}", "unknown placeholder ${fixture..uuid}",
                "unknown placeholder ${}", "unknown placeholder ${player}"),
                Placeholders.validate("a ${fixture.uuid} ${fixture..uuid} ${} ${player} ${fixture.a.b.uuid}"));
        assertEquals(Collections.emptyList(), Placeholders.validate("say ${operator.uuid}"));
    }

    @Test
    void unboundAndUnsafeValuesThrowWithTheirKeys() {
        PlaceholderException unbound = assertThrows(PlaceholderException.class,
                () -> Placeholders.substitute("kill ${fixture.gate.uuid}", BOUND));
        assertEquals(PlaceholderException.KEY_UNBOUND, unbound.getKey());
        assertEquals("devtool.placeholder.unbound: run devtool fixture claim x first", unbound.getDetail());
        // ${fixture.uuid} names no handle: it is unbound rather than a crash.
        assertEquals(PlaceholderException.KEY_UNBOUND, assertThrows(PlaceholderException.class,
                () -> Placeholders.substitute("kill ${fixture.uuid}", PlaceholderSource.EMPTY)).getKey());
        assertEquals(PlaceholderException.KEY_UNSAFE, assertThrows(PlaceholderException.class,
                () -> Placeholders.substitute("kill ${fixture.a.b.uuid}", BOUND)).getKey());
    }
}
