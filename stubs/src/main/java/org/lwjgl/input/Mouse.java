// Stand-in for LWJGL 2's Mouse: the event queue (readBuffer, events of EVENT_SIZE bytes: button byte, state
// byte, x int, y int, wheel int, nanos long) and the cursor position (x, y) that the stand-in game reads each
// tick. The stand-in has no window: the cursor stays where it is put.
package org.lwjgl.input;

import java.nio.ByteBuffer;

public class Mouse {
    private static final int EVENT_SIZE = 1 + 1 + 4 + 4 + 4 + 8;
    private static final ByteBuffer readBuffer = ByteBuffer.allocate(EVENT_SIZE * 50);
    private static int x;
    private static int y;
    private static final boolean[] buttons = new boolean[16];

    private static int eventButton;
    private static boolean eventState;
    private static int eventDWheel;

    static {
        readBuffer.limit(0);
    }

    /** The stand-in's mouse exists from the start. */
    public static boolean isCreated() {
        return true;
    }

    /** The stand-in never grabs the cursor. */
    public static boolean isGrabbed() {
        return false;
    }

    /** Whether the button is held, from the events read so far. */
    public static boolean isButtonDown(int button) {
        return button >= 0 && button < buttons.length && buttons[button];
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    /** Reads the next queued event, moving the cursor to its position; false when the queue is empty. */
    public static synchronized boolean next() {
        if (readBuffer.remaining() < EVENT_SIZE) {
            return false;
        }
        eventButton = readBuffer.get();
        eventState = readBuffer.get() != 0;
        // Reading an event moves the cursor and sets held buttons here, so getX and getEventX
        // agree; in LWJGL both come from polling at Display.update, and getX stays apart from the
        // event's position.
        x = readBuffer.getInt();
        y = readBuffer.getInt();
        eventDWheel = readBuffer.getInt();
        readBuffer.getLong();
        if (eventButton >= 0 && eventButton < buttons.length) {
            buttons[eventButton] = eventState;
        }
        return true;
    }

    /** The event's button, -1 for a move or wheel event. */
    public static int getEventButton() {
        return eventButton;
    }

    public static boolean getEventButtonState() {
        return eventState;
    }

    /** The wheel's turn in the event (120 a notch, positive away from the user). */
    public static int getEventDWheel() {
        return eventDWheel;
    }

    public static int getEventX() {
        return x;
    }

    public static int getEventY() {
        return y;
    }
}
