package com.veldemex.agenttesttoolkit.client.menu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Decides how the channel answers from flags the caller reads from the game. The checks run in a
 * fixed order, and the first one that matches wins.
 */
final class ChannelAnswer
{
    /**
     * The steps that work on a screen and get a separate answer while a single player world is paused.
     */
    static final List<String> PAUSED_SCREEN_STEPS = Collections.unmodifiableList(
        Arrays.asList("screen", "hover", "pointer", "type", "click", "screenshot"));

    /**
     * How the channel answers a request, judged against the game's current state.
     */
    enum Answer
    {
        /** A step or a world leave is still under way, or a quit arrived while joining. */
        BUSY,
        /** A close step with a world open. */
        CLOSE,
        /** A quit step with a world open and not joining. */
        QUIT_WORLD,
        /** A screen step while a single player world is paused. */
        PAUSED_SCREEN,
        /** Any other step with a world open. */
        IN_WORLD,
        /** No world is open. */
        AT_MENU
    }

    /**
     * Whether a single player world is open and paused.
     * <p>The state is passed in rather than read here, so this class needs no running game.</p>
     */
    static boolean pausedSinglePlayer(boolean worldOpen, boolean integratedServer, boolean paused)
    {
        return worldOpen && integratedServer && paused;
    }

    /**
     * Adds the paused field to a result, only when the game is paused.
     */
    static void markPaused(Map<String, String> fields, boolean paused)
    {
        if (paused)
        {
            fields.put("paused", "true");
        }
    }

    /**
     * @param step          what the request asks to do
     * @param stepUnderWay  the client is already doing a step
     * @param leaveUnderWay a world is part way through closing
     * @param worldOpen     a world is open
     * @param joining       the open world is still being joined
     * @param pausedSinglePlayer the answer of {@link #pausedSinglePlayer}
     */
    static Answer of(String step, boolean stepUnderWay, boolean leaveUnderWay,
        boolean worldOpen, boolean joining, boolean pausedSinglePlayer)
    {
        // Busy comes before everything else, even at the menu, so no step starts while another
        // step or a world leave is still running.
        if (stepUnderWay || leaveUnderWay)
        {
            return Answer.BUSY;
        }
        // With no world open every step gets AT_MENU, close and quit included; the step name is
        // not looked at here.
        if (!worldOpen)
        {
            return Answer.AT_MENU;
        }
        // Close and quit are tested before the paused check, so they never get PAUSED_SCREEN even
        // while paused.
        if ("close".equals(step))
        {
            return Answer.CLOSE;
        }
        if ("quit".equals(step))
        {
            return joining ? Answer.BUSY : Answer.QUIT_WORLD;
        }
        // The list is fixed, so a step outside it, or a null step, falls through to IN_WORLD.
        if (pausedSinglePlayer && PAUSED_SCREEN_STEPS.contains(step))
        {
            return Answer.PAUSED_SCREEN;
        }
        return Answer.IN_WORLD;
    }

    private ChannelAnswer() {}
}
