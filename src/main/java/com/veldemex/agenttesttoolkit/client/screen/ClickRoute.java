/*
 * Decides whether a click goes through an input queue or is performed directly, and when the queue
 * was wanted but cannot be used, records why in fallback. choose returns the first matching case.
 * pointerFailed gives the same no-pointer result for use after a choice has already been made.
 */
package com.veldemex.agenttesttoolkit.client.screen;

/**
 *
 * @side client
 */
public final class ClickRoute
{
    public static final String QUEUE = "queue";

    public static final String DIRECT = "direct";

    public static final String FALLBACK_NO_POINTER = "noPointer";

    public static final String FALLBACK_NO_MOUSE_QUEUE = "noMouseQueue";

    public static final String FALLBACK_NO_KEY_QUEUE = "noKeyQueue";

    public static final String FALLBACK_FOCUS_LOST = "focusLost";

    public static final class Choice
    {
        public final String route;

        public final String fallback;

        Choice(String route, String fallback)
        {
            this.route = route;
            this.fallback = fallback;
        }
    }

    private ClickRoute()
    {
    }

    /**
     * Any asked value other than "direct", null included, means the queue is wanted. The checks
     * run in order: focus lost, no pointer, then the queue that matches the input kind. For
     * example, a hotbar key with pointer on and keyQueue off gives direct with noKeyQueue, even
     * when the mouse queue is available.
     */
    public static Choice choose(String asked, boolean hotbarKey, boolean pointer, boolean mouseQueue, boolean keyQueue, boolean focusLost)
    {
        if (DIRECT.equals(asked))
        {
            return new Choice(DIRECT, null);
        }
        if (focusLost)
        {
            return new Choice(DIRECT, FALLBACK_FOCUS_LOST);
        }
        if (!pointer)
        {
            return new Choice(DIRECT, FALLBACK_NO_POINTER);
        }
        if (hotbarKey ? !keyQueue : !mouseQueue)
        {
            return new Choice(DIRECT, hotbarKey ? FALLBACK_NO_KEY_QUEUE : FALLBACK_NO_MOUSE_QUEUE);
        }
        return new Choice(QUEUE, null);
    }

    public static Choice pointerFailed()
    {
        return new Choice(DIRECT, FALLBACK_NO_POINTER);
    }
}
