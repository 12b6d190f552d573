/*
 * Leaves the current world and reports the outcome exactly once, either when the leave callback
 * fires or when a 60-second deadline passes. start asks the Game to begin leaving and hands it a
 * listener bound to the new instance; the caller must then keep calling tick so the deadline is
 * checked. The shared state moves away from LEAVING only once, so whichever path comes first
 * answers and the other becomes a no-op.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import com.veldemex.agenttesttoolkit.client.WorldLeave;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * @side client
 */
final class WorldQuit
{
    static final long DEADLINE_MS = 60_000L;

    static final String REASON_LEAVE_TIMEOUT = "leaveTimeout";

    private static enum State
    {
        LEAVING, DONE, FAILED
    }

    interface Game
    {
        public long nowMillis();

        boolean startLeave(WorldLeave.Left listener);

        void cancelLeave();

        void answer(String status, String reason, Map<String, String> fields);

        void shutdown();
    }

    private final Game game;

    private final long startedAtMillis;

    private State state = State.LEAVING;

    private WorldQuit(Game game)
    {
        this.game = game;
        // The clock is read before startLeave is called, so the time spent inside startLeave
        // counts towards the deadline.
        this.startedAtMillis = game.nowMillis();
    }

    static WorldQuit start(Game game)
    {
        final WorldQuit quit = new WorldQuit(game);

        if (!game.startLeave(new WorldLeave.Left()
        {
            @Override
            public void left(WorldLeave.Unloaded unloaded)
            {
                quit.left(unloaded);
            }
        }))
        {
            // Null tells the caller that the leave never began; no answer has been sent.
            return null;
        }

        return quit;
    }

    void tick()
    {
        if (this.state != State.LEAVING)
        {
            return;
        }

        // Fails only once more than DEADLINE_MS has passed, so a wait of exactly 60000 ms is still
        // allowed.
        long waited = this.game.nowMillis() - this.startedAtMillis;
        if (waited <= DEADLINE_MS)
        {
            return;
        }

        // The state is set before cancelLeave, so a left callback triggered by cancelling finds
        // the state is not LEAVING and sends no second answer.
        this.state = State.FAILED;

        this.game.cancelLeave();

        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("leftWorld", "false");
        fields.put("waitedMs", Long.toString(waited));
        this.game.answer("failed", REASON_LEAVE_TIMEOUT, fields);
    }

    boolean isOver()
    {
        return this.state != State.LEAVING;
    }

    /**
     * On success it reports the unload details, and adds detail only when present, then calls
     * shutdown after the answer has been sent.
     */
    private void left(WorldLeave.Unloaded unloaded)
    {
        if (this.state != State.LEAVING)
        {
            return;
        }

        this.state = State.DONE;

        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("leftWorld", String.valueOf(unloaded.leftWorld));
        fields.put("saved", unloaded.saved);
        if (unloaded.detail != null)
        {
            fields.put("detail", unloaded.detail);
        }

        this.game.answer("done", null, fields);

        this.game.shutdown();
    }
}
