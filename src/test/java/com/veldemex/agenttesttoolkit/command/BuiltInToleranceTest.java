/*
 * Checks which failing vanilla command replies are forgiven because the command only takes things
 * away and found nothing to take: kill, effect clear, scoreboard reset and tag remove. The same
 * empty-match keys on commands that add or move things stay failures.
 */
package com.veldemex.agenttesttoolkit.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BuiltInToleranceTest {

    private static final String NOT_FOUND = "commands.generic.selector.notFound";

    /**
     * Splits on single spaces: the first word is the command name and the rest are its arguments,
     * as BuiltInTolerance expects them.
     */
    private static boolean tolerates(String line, String key) {
        String[] words = line.split(" ");
        return BuiltInTolerance.tolerates(words[0], java.util.Arrays.copyOfRange(words, 1, words.length), key);
    }

    @Test
    void nothingMatchedIsToleratedOnlyForCommandsThatTakeAway() {
        assertTrue(tolerates("kill @e[type=pig]", NOT_FOUND));
        assertTrue(tolerates("effect @a clear", "commands.effect.failure.notActive.all"));
        assertTrue(tolerates("scoreboard players reset @a", NOT_FOUND));
        assertTrue(tolerates("scoreboard players tag @a remove t", "commands.generic.entity.notFound"));

        // Adding an effect or tag, a tag line without an action, and tp are not tolerated. Neither
        // is a reply with a different key, nor a bare command with a null key.
        assertFalse(tolerates("effect @a speed", NOT_FOUND));
        assertFalse(tolerates("scoreboard players tag @a add t", NOT_FOUND));
        assertFalse(tolerates("scoreboard players tag @a", NOT_FOUND));
        assertFalse(tolerates("tp @e[type=pig] 0 0 0", NOT_FOUND));
        assertFalse(tolerates("kill @e[type=pig]", "commands.generic.permission"));
        assertFalse(tolerates("kill", null));
    }
}
