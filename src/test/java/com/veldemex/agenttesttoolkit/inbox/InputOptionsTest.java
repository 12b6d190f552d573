/*
 * Checks InputOptions, the parsed form of input steps such as key, look, face and use. parse takes
 * a step's words and returns null for anything malformed, and toWords renders a canonical form
 * that must parse back to the same words. Other tests cover which steps stay raw input and which
 * convert to player-action words for PlayerActionOptions. They also cover the aim point computed
 * for a block or one of its faces and which verbs need a living player.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class InputOptionsTest {

    private static InputOptions parse(String line) {
        // Splits on single spaces, so test lines must not contain doubled spaces.
        return InputOptions.parse(line.split(" "));
    }

    @Test
    void toWordsIsCanonicalAndParsesBackToItself() {
        // Each pair is input then canonical output. Options move into a fixed order and numbers
        // lose trailing zeros, so 90.50 becomes 90.5 and -12.0 becomes -12. screenshotHide lists
        // are sorted, and route=binding is dropped as the default.
        String[][] cases = {
                {"key key.jump hold 40 keepHold=true raw=true route=queue delay=5",
                        "key key.jump hold 40 route=queue raw=true keepHold=true delay=5"},
                {"look 90.50 -12.0 over=10 screenshot=turn", "look 90.5 -12 over=10 screenshot=turn"},
                {"face @e[type=cow,c=1]", "face @e[type=cow,c=1]"},
                {"face block 1 64 -3 up screenshot=a screenshotHide=toasts,chat",
                        "face block 1 64 -3 up screenshot=a screenshotHide=chat,toasts"},
                {"use route=binding", "use"},
                {"keys key.f", "keys key.f"},
                {"view back", "view back"},
        };
        for (String[] c : cases) {
            List<String> words = parse(c[0]).toWords();
            assertEquals(c[1], String.join(" ", words), c[0]);
            // Round trip: parsing the canonical words and rendering them again must give an equal
            // list.
            assertEquals(words, InputOptions.parse(words.toArray(new String[0])).toWords(), c[0]);
        }
    }

    @Test
    void refusesMalformedSteps() {
        // Each line breaks one rule: a missing or out-of-range hold length (both 0 and 1201
        // refused), a repeated option, an option the verb does not take, an unknown direction, or
        // a stray word.
        for (String line : Arrays.asList(
                "key key.jump", "key key.jump hold", "hold use 0", "hold use 1201", "hold jump 20",
                "keys screenshot=a", "key key.jump release raw=true", "look 1 2 over=0", "look 1 x",
                "view sideways", "focus", "face Steve", "face block 1 2", "use route=queue route=queue",
                "use route=direct", "key k press route=event", "look 1 2 stray", "use raw=true",
                "use screenshotHide=chat", "attack keepHold=false", "screen")) {
            assertNull(parse(line), line);
        }
    }

    @Test
    void plainUseAttackAndHoldTravelAsPlayerActions() {
        InputOptions plain = parse("hold attack 20 delay=3");
        // Plain use, attack and hold convert to player-action words. keepHold, an explicit route
        // or any look makes the step travel as input instead.
        assertFalse(plain.travelsAsInput());
        assertNotNull(PlayerActionOptions.parse(plain.toPlayerActionWords()));
        assertArrayEquals(new String[] {"use"}, parse("use").toPlayerActionWords());
        assertFalse(parse("use").travelsAsInput());
        assertTrue(parse("use keepHold=true").travelsAsInput());
        assertTrue(parse("attack route=event").travelsAsInput());
        assertTrue(parse("hold use 5 keepHold=true").travelsAsInput());
        assertTrue(parse("look 0 0").travelsAsInput());
    }

    @Test
    void blockAimPointIsTheBlockOrFaceCentre() {
        // The centre of block (1,2,3) is (1.5,2.5,3.5). Naming a face moves one axis to that
        // face's plane: east sets x to 2.0, down sets y to 2.0 and north sets z to 3.0.
        assertArrayEquals(new double[] {1.5, 2.5, 3.5}, parse("face block 1 2 3").blockAimPoint());
        assertArrayEquals(new double[] {2.0, 2.5, 3.5}, parse("face block 1 2 3 east").blockAimPoint());
        assertArrayEquals(new double[] {1.5, 2.0, 3.5}, parse("face block 1 2 3 down").blockAimPoint());
        assertArrayEquals(new double[] {1.5, 2.5, 3.0}, parse("face block 1 2 3 north").blockAimPoint());
    }

    @Test
    void onlyListingViewAndFocusMayRunForTheDead() {
        // keys may run for a dead player, key may not.
        assertFalse(InputOptions.needsLivingPlayer("keys"));
        assertTrue(InputOptions.needsLivingPlayer("key"));
    }
}
