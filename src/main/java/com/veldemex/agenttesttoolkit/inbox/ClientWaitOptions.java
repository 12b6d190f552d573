package com.veldemex.agenttesttoolkit.inbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The wait riders of a client step, split off its words before the step itself is parsed:
 * {@code wait=started|done|server} (how the bundle run waits for the step), {@code
 * waitTicks=<1-1200>} (how long, {@value #DEFAULT_WAIT_TICKS} by default) and {@code
 * expect=<selector|uuid>} (the entity the step must reach). Each key at most once. An {@code
 * expect=} whose value is no selector or UUID stays with the step, where it names a screen class.
 */
public final class ClientWaitOptions {

    public static final String OPTION_WAIT = "wait";
    public static final String OPTION_WAIT_TICKS = "waitTicks";
    public static final String OPTION_EXPECT = "expect";
    public static final String WAIT_STARTED = "started";
    public static final String WAIT_DONE = "done";
    /** Done on the client and then seen by the server: a turn's rotation or a selected slot. */
    public static final String WAIT_SERVER = "server";
    public static final List<String> WAITS = Collections.unmodifiableList(
            Arrays.asList(WAIT_STARTED, WAIT_DONE, WAIT_SERVER));
    /** The steps whose result the server can see: the turns and the hotbar selection. */
    public static final List<String> SERVER_SEEN_STEPS = Collections.unmodifiableList(
            Arrays.asList("look", "face", "select"));
    /** Lifecycle steps that cannot be waited on: the client leaves the world or the game. */
    public static final List<String> UNWAITABLE_STEPS = Collections.unmodifiableList(
            Arrays.asList("reconnect", "quit"));
    public static final int DEFAULT_WAIT_TICKS = 200;
    public static final int MAX_WAIT_TICKS = 1200;

    private final String[] words;
    private final String wait;
    private final int waitTicks;
    private final String expect;

    private ClientWaitOptions(String[] words, String wait, int waitTicks, String expect) {
        this.words = words;
        this.wait = wait;
        this.waitTicks = waitTicks;
        this.expect = expect;
    }

    /**
     * Takes the wait riders out of {@code words} (whose first word is the step). Returns null for
     * a repeated or malformed rider, {@code waitTicks} without {@code wait}, {@code wait=server} on
     * a step the server cannot see, or a wait on reconnect or quit. For {@code type} only the
     * trailing option words are looked at, so the typed text keeps every word.
     */
    public static ClientWaitOptions split(String[] words) {
        if (words == null || words.length == 0) {
            return null;
        }
        String step = words[0];
        int from = 1;
        if ("type".equals(step)) {
            from = words.length;
            while (from > 1 && isTypeOptionWord(words[from - 1])) {
                from--;
            }
        }
        List<String> kept = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String wait = "";
        String ticks = null;
        String expect = "";
        for (int i = 0; i < words.length; i++) {
            String key = i < from ? null : riderKey(words[i]);
            if (key == null) {
                kept.add(words[i]);
                continue;
            }
            if (!seen.add(key)) {
                return null;
            }
            String value = words[i].substring(key.length() + 1);
            if (OPTION_WAIT.equals(key)) {
                // Checked here, since an empty value would otherwise read as no wait.
                if (!WAITS.contains(value)) {
                    return null;
                }
                wait = value;
            } else if (OPTION_WAIT_TICKS.equals(key)) {
                ticks = value;
            } else {
                expect = value;
            }
        }
        if (!wait.isEmpty() && (UNWAITABLE_STEPS.contains(step)
                || (WAIT_SERVER.equals(wait) && !SERVER_SEEN_STEPS.contains(step)))) {
            return null;
        }
        if (ticks != null && (wait.isEmpty() || !InputOptions.isTicks(ticks, MAX_WAIT_TICKS))) {
            return null;
        }
        int waitTicks = wait.isEmpty() ? 0 : ticks == null ? DEFAULT_WAIT_TICKS : Integer.parseInt(ticks);
        return new ClientWaitOptions(kept.toArray(new String[0]), wait, waitTicks, expect);
    }

    /** The rider's key when {@code word} is a wait rider, else null. */
    private static String riderKey(String word) {
        int eq = word.indexOf('=');
        String key = eq <= 0 ? "" : word.substring(0, eq);
        if (OPTION_WAIT.equals(key) || OPTION_WAIT_TICKS.equals(key)) {
            return key;
        }
        return OPTION_EXPECT.equals(key) && InputOptions.isTarget(word.substring(eq + 1)) ? key : null;
    }

    /** The words a typed text may end with: the wait riders, route= and the step riders. */
    private static boolean isTypeOptionWord(String word) {
        int eq = word.indexOf('=');
        String key = eq <= 0 ? "" : word.substring(0, eq);
        return riderKey(word) != null || "route".equals(key) || StepExtras.isKey(key);
    }

    /**
     * The same riders for a typing step, whose answer comes only after every unit is typed: a wait
     * gets one tick per typed unit and the step's delay on top of its wait ticks.
     */
    public ClientWaitOptions forTyping(int typeUnits, int delay) {
        return waits() ? new ClientWaitOptions(words, wait, waitTicks + typeUnits + delay, expect) : this;
    }

    /** The step's own words, the riders taken out. */
    public String[] getWords() {
        return words;
    }

    /** Whether the run waits for the step. */
    public boolean waits() {
        return !wait.isEmpty();
    }

    /** The wait mode, or "" when the step is not waited on. */
    public String getWait() {
        return wait;
    }

    /** The longest wait in ticks; 0 when the step is not waited on. */
    public int getWaitTicks() {
        return waitTicks;
    }

    /** The expected entity's selector or UUID; "" when none. */
    public String getExpect() {
        return expect;
    }

    /** Whether the wait also needs the server to see the result. */
    public boolean waitsForServer() {
        return WAIT_SERVER.equals(wait);
    }

    /**
     * {@code await <use|attack|binding> [waitTicks]}: waits for the newest hold of that input in
     * the bundle run to end.
     */
    public static final class Await {

        private final String input;
        private final int waitTicks;

        private Await(String input, int waitTicks) {
            this.input = input;
            this.waitTicks = waitTicks;
        }

        /** The input held: use, attack or a binding name. */
        public String getInput() {
            return input;
        }

        public int getWaitTicks() {
            return waitTicks;
        }
    }

    /**
     * Parses {@code await <use|attack|binding> [waitTicks]}, or returns null. {@code use} and
     * {@code attack} are read in any case; a binding name is kept as given.
     */
    public static Await parseAwait(String[] words) {
        if (words == null || words.length < 2 || words.length > 3
                || !"await".equals(words[0].toLowerCase(Locale.ROOT))) {
            return null;
        }
        String input = words[1];
        String lower = input.toLowerCase(Locale.ROOT);
        if (InputOptions.USE.equals(lower) || InputOptions.ATTACK.equals(lower)) {
            input = lower;
        } else if (!InputOptions.isName(input)) {
            return null;
        }
        if (words.length == 2) {
            return new Await(input, DEFAULT_WAIT_TICKS);
        }
        if (!InputOptions.isTicks(words[2], MAX_WAIT_TICKS)) {
            return null;
        }
        return new Await(input, Integer.parseInt(words[2]));
    }
}
