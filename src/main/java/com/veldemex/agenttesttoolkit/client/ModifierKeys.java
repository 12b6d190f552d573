package com.veldemex.agenttesttoolkit.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.lwjgl.input.Keyboard;

/**
 * Holds modifier keys (shift, ctrl, alt) through {@link RawKeys} while other
 * input runs, and reports which modifiers the keyboard sees as down.
 */
final class ModifierKeys {

    private ModifierKeys() {
    }

    /** Whether {@link #during} can hold a key at all. */
    static boolean available() {
        // Holding keys needs a RawKeys implementation; null means none was found.
        return RawKeys.Choice.get() != null;
    }

    /**
     * The key codes to hold for a comma-separated list of modifier names -- the
     * same words {@link #seen} uses. Unknown names are skipped; a null or empty
     * list gives no codes.
     */
    static int[] codes(String keys) {
        if (keys == null || keys.isEmpty()) {
            return new int[0];
        }
        List<Integer> out = new ArrayList<>();
        // Names are matched exactly, with no trimming or case folding: "shift, ctrl" holds only
        // shift. "shift,ctrl" gives LSHIFT, LCONTROL, LMETA. A repeated name gives its codes
        // twice.
        for (String name : keys.split(",")) {
            if ("shift".equals(name)) {
                out.add(Keyboard.KEY_LSHIFT);
            } else if ("ctrl".equals(name)) {
                // Left control and left meta both count as ctrl.
                out.add(Keyboard.KEY_LCONTROL);
                out.add(Keyboard.KEY_LMETA);
            } else if ("alt".equals(name)) {
                out.add(Keyboard.KEY_LMENU);
            }
        }
        int[] codes = new int[out.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = out.get(i);
        }
        return codes;
    }

    /**
     * Holds {@code codes} for the duration of {@code work}. With no codes or no
     * way to hold keys, just runs {@code work}.
     */
    static <T> T during(int[] codes, Callable<T> work) throws Exception {
        RawKeys keys = RawKeys.Choice.get();
        if (codes.length == 0 || keys == null) {
            return work.call();
        }
        return during(keys, codes, work);
    }

    /** {@link #during}, with checked exceptions wrapped in {@link IllegalStateException}. */
    static <T> T holding(int[] codes, Callable<T> work) {
        try {
            return during(codes, work);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Presses each code, runs {@code work}, then restores every key it touched to
     * the state it had before, even when {@code work} throws.
     */
    static <T> T during(RawKeys keys, int[] codes, Callable<T> work)
            throws Exception {
        // Each key's prior state is read before pressing it. With a repeated code the second entry
        // reads true, and the reverse unwind still ends at the first's original state.
        boolean[] before = new boolean[codes.length];
        // Counts the keys actually pressed, so the unwind restores only those, newest first, even
        // when a press throws partway.
        int set = 0;
        try {
            for (; set < codes.length; set++) {
                before[set] = keys.isDown(codes[set]);
                keys.setDown(codes[set], true);
            }
            return work.call();
        } finally {
            for (int i = set - 1; i >= 0; i--) {
                try {
                    keys.setDown(codes[i], before[i]);
                } catch (RuntimeException unwindFault) {
                    RawKeys.Choice.failed(unwindFault);
                }
            }
        }
    }

    /** Which modifiers the keyboard reports down, as a comma-separated list. */
    static String seen() {
        StringBuilder out = new StringBuilder();
        if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)
                || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) {
            out.append("shift");
        }
        if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)
                || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)
                || Keyboard.isKeyDown(Keyboard.KEY_LMETA)) {
            // Commas go only between names: shift and alt down give "shift,alt". Right-hand keys
            // count here, though codes holds only left ones.
            out.append(out.length() == 0 ? "" : ",").append("ctrl");
        }
        if (Keyboard.isKeyDown(Keyboard.KEY_LMENU)
                || Keyboard.isKeyDown(Keyboard.KEY_RMENU)) {
            out.append(out.length() == 0 ? "" : ",").append("alt");
        }
        return out.toString();
    }
}
