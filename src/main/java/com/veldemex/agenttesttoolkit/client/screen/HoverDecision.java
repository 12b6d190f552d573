/*
 * Holds the decisions for checking a hover tooltip: how long to wait for a drawn frame, whether
 * the pointer stays parked at the end, and whether the tooltip showed the expected item.
 */
package com.veldemex.agenttesttoolkit.client.screen;

/**
 *
 * @side client
 */
public final class HoverDecision
{
    public static final String REASON_NO_TOOLTIP = "noTooltip";

    public static final String REASON_WRONG_ITEM = "wrongItem";

    public static final String NO_ITEM = "none";

    public static final int FRAME_WAIT_TICKS = 40;

    public static final String DETAIL_NO_FRAME = "noFrame";

    public static final String DETAIL_POINTER_LET_GO = "pointerLetGo";

    private HoverDecision()
    {
    }

    /**
     * It keeps waiting while no frame has been drawn and fewer than 40 ticks have passed: frames 0
     * with waited 39 gives true, and waited 40 gives false, after which frameDetail(0) reports
     * noFrame.
     */
    public static boolean waitsForFrame(int frames, int waited)
    {
        return frames < 1 && waited < FRAME_WAIT_TICKS;
    }

    public static String frameDetail(int frames)
    {
        return frames >= 1 ? null : DETAIL_NO_FRAME;
    }

    /**
     * It parks only when parking was asked for, the hover was not cut short, and the pointer is
     * still held on the same screen.
     */
    public static boolean parksAtEnd(boolean parkAsked, boolean cutShort, boolean stillHeld, boolean sameScreen)
    {
        return parkAsked && !cutShort && stillHeld && sameScreen;
    }

    /**
     * A null or empty expected value turns the check off and counts as a pass. Otherwise a tooltip
     * that was not seen gives noTooltip, and any other observed text gives wrongItem.
     */
    public static String decide(String expected, boolean seen, String observed)
    {
        if (expected == null || expected.isEmpty())
        {
            return null;
        }
        if (!seen)
        {
            return REASON_NO_TOOLTIP;
        }
        return expected.equals(observed) ? null : REASON_WRONG_ITEM;
    }
}
