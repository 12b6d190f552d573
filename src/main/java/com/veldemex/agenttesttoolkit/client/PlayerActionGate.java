package com.veldemex.agenttesttoolkit.client;

/** One place judging whether a player action may run, so every path agrees. */
final class PlayerActionGate {
    /** No world is loaded. */
    static final String REASON_NO_WORLD = "noWorld";
    /** A menu screen is open. */
    static final String REASON_SCREEN_OPEN = "screenOpen";
    /** The game window is not focused. */
    static final String REASON_NO_FOCUS = "noFocus";
    /** The action's key has no key code. */
    static final String REASON_UNBOUND = "unbound";
    /** A tooltip was asked for an empty inventory slot. */
    static final String REASON_EMPTY_SLOT = "emptySlot";
    /** Modifier keys were asked for but are not available. */
    static final String REASON_MODIFIER_UNAVAILABLE = "modifierUnavailable";

    /**
     * Holds only the static check and is never instantiated.
     */
    private PlayerActionGate() {
    }

    /**
     * Returns the refusal reason, or null when the action may run.
     *
     * @param usesKey whether the action presses a key binding (attack, use, or
     *                inventory); only then does {@code keyCode} matter
     */
    static String refusal(boolean worldOpen,
                          boolean screenOpen,
                          boolean usesKey,
                          int keyCode,
                          boolean emptySlot,
                          boolean modifierUnavailable) {
        // The checks run in this order and only the first failure is reported. For example, no
        // world plus an open screen gives noWorld.
        if (!worldOpen) {
            return REASON_NO_WORLD;
        }
        if (screenOpen) {
            return REASON_SCREEN_OPEN;
        }
        // Key code 0 means the binding has no key. Actions without a binding skip this check.
        if (usesKey && keyCode == 0) {
            return REASON_UNBOUND;
        }
        // Empty-slot and modifier checks come after the open-screen check, so a tooltip asked
        // while a screen is open is refused as screenOpen.
        if (emptySlot) {
            return REASON_EMPTY_SLOT;
        }
        if (modifierUnavailable) {
            return REASON_MODIFIER_UNAVAILABLE;
        }
        return null;
    }
}
