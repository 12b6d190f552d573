package com.veldemex.agenttesttoolkit.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key bindings looked up by name in a snapshot of the client's bindings.
 */
final class KeyLookup {

    static final String REASON_UNKNOWN_KEY = "unknownKey";
    static final String REASON_AMBIGUOUS_KEY = "ambiguousKey";

    // The most bindings one listing answers with
    static final int MAX_LISTED = 300;

    /** Everything one lookup and one listing need, and nothing that keeps the game. */
    static final class Entry {

        final String name;
        final String category;
        final int keyCode;
        final String keyName;
        final String modifier;
        final String context;

        Entry(String name, String category, int keyCode, String keyName, String modifier, String context) {
            this.name = name;
            this.category = category;
            this.keyCode = keyCode;
            this.keyName = keyName;
            this.modifier = modifier;
            this.context = context;
        }
    }

    /** The outcome of a lookup: an index, or a refusal. */
    static final class Found {

        final int index;
        final String refusal;

        private Found(int index, String refusal) {
            this.index = index;
            this.refusal = refusal;
        }
    }

    /** One listed entry, marked when its name is registered more than once. */
    static final class Listed {

        final Entry entry;
        final boolean duplicate;

        Listed(Entry entry, boolean duplicate) {
            this.entry = entry;
            this.duplicate = duplicate;
        }
    }

    private KeyLookup() {
    }

    /**
     * Names match exactly. A second match is refused as ambiguous at once, so ambiguity is
     * reported ahead of an unbound binding.
     */
    static Found find(List<Entry> entries, String name) {
        int found = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).name.equals(name)) {
                if (found >= 0) {
                    return new Found(-1, KeyLookup.REASON_AMBIGUOUS_KEY);
                }
                found = i;
            }
        }
        if (found < 0) {
            return new Found(-1, KeyLookup.REASON_UNKNOWN_KEY);
        }
        // Code 0 means unbound. It is checked only after the name proved unique.
        if (entries.get(found).keyCode == 0) {
            return new Found(-1, "unbound");
        }
        return new Found(found, null);
    }

    /**
     * The entries whose names start with the prefix (all of them for null), up
     * to MAX_LISTED, each marked when its name appears more than once.
     */
    static List<Listed> list(List<Entry> entries, String prefix) {
        // Occurrences cover the whole snapshot, not only prefix matches. So "duplicate" is set
        // even when the twin falls outside the prefix or the cap.
        Map<String, Integer> occurrences = new HashMap<>();
        for (Entry entry : entries) {
            Integer count = occurrences.get(entry.name);
            occurrences.put(entry.name, count == null ? 1 : count + 1);
        }
        List<Listed> listed = new ArrayList<>();
        for (Entry entry : entries) {
            // Stops at the cap; matching() gives the full count used for the truncated flag.
            if (listed.size() >= KeyLookup.MAX_LISTED) {
                break;
            }
            if (entry.name.startsWith(prefix == null ? "" : prefix)) {
                listed.add(new Listed(entry, occurrences.get(entry.name) > 1));
            }
        }
        return Collections.unmodifiableList(listed);
    }

    /**
     * @param names   The binding names.
     * @param before  Each one's press count before the press.
     * @param after   The same counts after it.
     * @param pressed The index of the binding the press was made for.
     * @return The first other binding that was counted while the pressed one was
     * not, or "none"; null when the pressed one was counted or its count is unknown.
     */
    static String countedElsewhere(List<String> names, int[] before, int[] after, int pressed) {
        // Null when the pressed binding was counted or its count is unreadable (-1). For example,
        // the pressed one going from 2 to 3 gives null.
        if (before[pressed] < 0 || after[pressed] < 0 || after[pressed] > before[pressed]) {
            return null;
        }
        for (int i = 0; i < names.size(); i++) {
            // Others with an unreadable count are skipped, and the first that rose, in list order,
            // is named. For example, pressed 0→0 and another 4→5 names the other.
            if (i != pressed && before[i] >= 0 && after[i] > before[i]) {
                return names.get(i);
            }
        }
        // No binding's count rose, so the press was counted nowhere that could be seen.
        return "none";
    }

    /**
     * @param known   The active binding could be read.
     * @param pressed The active binding is the pressed one.
     * @param name    The active binding's name, or null when none is active.
     * @return The active name or "none" when another binding is active; null otherwise.
     */
    static String countedOnActive(boolean known, boolean pressed, String name) {
        if (!known || pressed) {
            return null;
        }
        return name == null ? "none" : name;
    }

    /**
     * Same prefix rule as list but without the cap, so it can exceed the listed size.
     */
    static int matching(List<Entry> entries, String prefix) {
        int count = 0;
        for (Entry entry : entries) {
            if (entry.name.startsWith(prefix == null ? "" : prefix)) {
                count++;
            }
        }
        return count;
    }
}
