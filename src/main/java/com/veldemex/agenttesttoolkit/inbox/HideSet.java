package com.veldemex.agenttesttoolkit.inbox;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a screenshot hides: a comma set of {@code chat}, {@code hud} and {@code toasts}. The
 * canonical form lists each member once, in that order; the empty set is {@code ""}, a basic shot.
 */
public final class HideSet {

    public static final String CHAT = "chat";
    public static final String HUD = "hud";
    public static final String TOASTS = "toasts";
    /** The members in canonical order. */
    public static final List<String> MEMBERS = Collections.unmodifiableList(Arrays.asList(CHAT, HUD, TOASTS));

    private HideSet() {
    }

    /**
     * The canonical form of {@code value}: its members in {@link #MEMBERS} order, so "toasts,chat"
     * gives "chat,toasts" and "" gives "". Null for null, an unknown or repeated member, or an empty
     * part such as a stray comma.
     */
    public static String canonical(String value) {
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            return "";
        }
        Set<String> given = new HashSet<>();
        // split(-1) keeps empty parts, so "chat," and ",hud" are refused.
        for (String part : value.split(",", -1)) {
            if (!MEMBERS.contains(part) || !given.add(part)) {
                return null;
            }
        }
        StringBuilder out = new StringBuilder();
        for (String member : MEMBERS) {
            if (given.contains(member)) {
                out.append(out.length() == 0 ? "" : ",").append(member);
            }
        }
        return out.toString();
    }

    /** Whether {@code set} is already canonical; true for the empty set. */
    public static boolean isValid(String set) {
        return set != null && set.equals(canonical(set));
    }

    /** Whether {@code set} names {@code member}; false for null or the empty set. */
    public static boolean has(String set, String member) {
        return set != null && !set.isEmpty() && Arrays.asList(set.split(",")).contains(member);
    }
}
