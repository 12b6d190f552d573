package com.veldemex.agenttesttoolkit.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Catches the first tooltip offered after arming, and decides between that
 * drawn tooltip and one built from the stack.
 *
 * It knows nothing about Minecraft, so it can be tested on its own.
 */
final class TooltipCapture {

    /** The tooltip method was not found, so the built lines were used. */
    static final String DETAIL_NO_METHOD = "noTooltipMethod";
    /** The method was found and no tooltip was drawn. */
    static final String DETAIL_NOT_DRAWN = "notDrawn";

    private boolean armed;
    /**
     * Null both before anything is caught and after disarm; offer relies on this to keep only the
     * first tooltip.
     */
    private List<String> seen;

    /** Starts listening for the next tooltip that is drawn. */
    void arm() {
        armed = true;
        // Drops anything left from an earlier arming that was never disarmed.
        seen = null;
    }

    /**
     * Called for a tooltip offered by the game. Only the first offered after
     * arming is kept.
     */
    void offer(List<String> lines) {
        // A copy, so later changes to the offered list do not reach it.
        if (armed && seen == null && lines != null) {
            seen = new ArrayList<String>(lines);
        }
    }

    /**
     * Stops listening and gives back what was seen, null meaning nothing was.
     */
    List<String> disarm() {
        armed = false;
        List<String> out = seen;
        // Cleared so a second disarm returns null, not the same list.
        seen = null;
        return out;
    }

    /**
     * A tooltip and where it came from.
     */
    static final class Choice {
        final List<String> lines;
        /** Null when the drawn tooltip was used, otherwise one of the DETAIL_ constants. */
        final String detail;

        Choice(List<String> lines, String detail) {
            // A read-only view of the list passed in, not a copy. A null list throws here, so
            // built must not be null whenever it is chosen.
            this.lines = Collections.unmodifiableList(lines);
            this.detail = detail;
        }
    }

    /**
     * Uses the drawn tooltip when there is one, otherwise the built lines,
     * with a detail saying why.
     */
    static Choice choose(boolean methodFound, List<String> drawn, List<String> built) {
        if (!methodFound) {
            // Built from the stack rather than caught while drawn.
            return new Choice(built, DETAIL_NO_METHOD);
        }
        if (drawn == null) {
            return new Choice(built, DETAIL_NOT_DRAWN);
        }
        return new Choice(drawn, null);
    }
}
