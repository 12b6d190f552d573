package com.veldemex.agenttesttoolkit.client;

import java.util.Collection;

/**
 * The rules for held inputs: why a hold ends, which refusal an arriving
 * action earns while one is held, and how an action ends the holds.
 * Pure, so every path that asks applies the same rule.
 */
final class HoldRelease {

    /**
     * Refusal reason for pressing a key that a kept hold is still waiting to let go of.
     */
    static final String REASON_HELD = "held";

    static final String RELEASED_LEFT = "left";
    static final String RELEASED_DIED = "died";
    static final String RELEASED_SCREEN_OPEN = "screenOpen";
    static final String RELEASED_FOCUS_LOST = "focusLost";
    static final String RELEASED_RELEASED = "released";
    static final String RELEASED_NEXT_ACTION = "nextAction";
    static final String RELEASED_DONE = "done";

    private HoldRelease() {
    }

    /**
     * Why a hold ends now, checked in order of priority, or null while it goes on.
     */
    static String reason(boolean worldLoaded, boolean alive, boolean screen,
                         boolean focusedAtStart, boolean focusedNow,
                         boolean actionArrived, int elapsed, int duration) {
        // The order decides which reason is reported when several apply. Leaving the world wins
        // over death, death over an open screen, and so on down to the hold simply running out.
        if (!worldLoaded) return RELEASED_LEFT;
        if (!alive) return RELEASED_DIED;
        if (screen) return RELEASED_SCREEN_OPEN;
        // A hold that began without focus is not ended by focus being absent.
        if (focusedAtStart && !focusedNow) return RELEASED_FOCUS_LOST;
        if (actionArrived) return RELEASED_NEXT_ACTION;
        // A duration of zero or less ends the hold at the first check.
        if (elapsed >= duration) return RELEASED_DONE;
        return null;
    }

    /**
     * While the holds are kept, a key that is already held cannot be pressed again.
     *
     * @param keepHold     The caller asked to keep the held inputs.
     * @param keyCode      The key this action would press or hold.
     * @param heldKeyCodes The keys held inputs are waiting to let go of.
     * @return The refusal reason, or null.
     */
    static String heldRefusal(boolean keepHold, int keyCode, Collection<Integer> heldKeyCodes) {
        // Unbound keys (code 0) are never refused. Without keepHold nothing is refused here,
        // because the arriving action ends the holds instead.
        return keepHold && keyCode != 0 && heldKeyCodes.contains(keyCode) ? REASON_HELD : null;
    }

    // How an arriving action ends the current holds.
    enum Ending {
        NONE,
        ALL_NEXT_ACTION,
        ALL_FOCUS_LOST,
        NAMED_RELEASED
    }

    /**
     * @param step   The step being requested.
     * @param mode   Its mode.
     * @param parsed Whether the request was read successfully.
     * @return How, if at all, it ends the holds.
     */
    static Ending ending(String step, String mode, boolean keepHold, boolean parsed) {
        // Unreadable requests, and steps that only list, look or point, leave the holds running.
        if (!parsed
                || "keys".equals(step)
                || "view".equals(step)
                || "screen".equals(step)
                || "hover".equals(step)
                || "pointer".equals(step)) {
            return Ending.NONE;
        }
        if ("focus".equals(step)) {
            return "lost".equals(mode) ? Ending.ALL_FOCUS_LOST : Ending.NONE;
        }
        // A release names its own key, so only that hold ends.
        if ("key".equals(step) && "release".equals(mode)) {
            return Ending.NAMED_RELEASED;
        }
        return keepHold ? Ending.NONE : Ending.ALL_NEXT_ACTION;
    }
}
