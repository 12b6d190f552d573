/*
 * Checks ClientWaitOptions, which takes the wait, waitTicks and expect riders out of a split
 * client step and keeps the other words. It also checks forTyping, which lengthens the wait for
 * typed text, and parseAwait, which reads an await line.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ClientWaitOptionsTest {

    private static ClientWaitOptions split(String line) {
        return ClientWaitOptions.split(line.split(" "));
    }

    @Test
    void splitTakesTheRidersAndLeavesAScreenClassExpect() {
        ClientWaitOptions wait = split("click slot 3 wait=done expect=@e[type=cow] waitTicks=40 expect=a.Gui");
        // expect=@e[type=cow] is taken as the rider, while expect=a.Gui stays in the step's own
        // words.
        assertArrayEquals(new String[] {"click", "slot", "3", "expect=a.Gui"}, wait.getWords());
        assertEquals("done", wait.getWait());
        assertEquals(40, wait.getWaitTicks());
        assertEquals("@e[type=cow]", wait.getExpect());

        ClientWaitOptions none = split("use");
        assertFalse(none.waits());
        // With no expect rider, getExpect is the empty string, not null.
        assertEquals("", none.getExpect());
        // wait without waitTicks falls back to DEFAULT_WAIT_TICKS.
        assertEquals(ClientWaitOptions.DEFAULT_WAIT_TICKS, split("respawn wait=started").getWaitTicks());
        assertTrue(split("look 0 0 wait=server").waitsForServer());
    }

    @Test
    void typingKeepsItsTextAndWaitsForEveryUnit() {
        ClientWaitOptions wait = split("type hi wait=done there delay=2 wait=started");
        // For type, only the final wait=started is taken; the earlier wait=done stays as typed
        // text.
        assertArrayEquals(new String[] {"type", "hi", "wait=done", "there", "delay=2"}, wait.getWords());
        // forTyping(8, 2) adds 8 and 2 to the default wait.
        assertEquals(ClientWaitOptions.DEFAULT_WAIT_TICKS + 8 + 2, wait.forTyping(8, 2).getWaitTicks());
        // Without a wait rider, forTyping leaves waits false.
        assertFalse(split("type hi").forTyping(2, 0).waits());
    }

    @Test
    void refusesMalformedRiders() {
        // Refused: waitTicks without wait, wait=server on use, any wait on quit, a repeated wait,
        // ticks of 1201 or 0, and an unknown or empty wait value.
        for (String line : Arrays.asList("use waitTicks=40", "use wait=server", "quit wait=done",
                "use wait=done wait=done", "use wait=done waitTicks=1201", "use wait=done waitTicks=0",
                "use wait=soon", "use wait=")) {
            assertNull(split(line), line);
        }
    }

    @Test
    void parseAwaitReadsTheInputAndTicks() {
        ClientWaitOptions.Await use = ClientWaitOptions.parseAwait(new String[] {"await", "USE"});
        assertEquals("use", use.getInput());
        assertEquals(ClientWaitOptions.DEFAULT_WAIT_TICKS, use.getWaitTicks());
        ClientWaitOptions.Await key = ClientWaitOptions.parseAwait(new String[] {"await", "key.jump", "40"});
        assertEquals("key.jump", key.getInput());
        assertEquals(40, key.getWaitTicks());
        // await needs an input and takes optional ticks from 1 to 1200; USE above comes back as
        // use.
        for (String line : Arrays.asList("await", "await use 0", "await use 1201", "await a b c", "wait use")) {
            assertNull(ClientWaitOptions.parseAwait(line.split(" ")), line);
        }
    }
}
