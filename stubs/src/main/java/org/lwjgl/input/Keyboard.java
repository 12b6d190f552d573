// Stand-in for LWJGL 2's Keyboard: the event queue (readBuffer, events of EVENT_SIZE bytes: key int, state byte,
// character int, nanos long, repeat byte) and the held-key state (keyDownBuffer) that the stand-in game reads
// each tick. The stand-in has no window: the launcher puts typed keys into the queue.
package org.lwjgl.input;

import java.nio.ByteBuffer;

public class Keyboard {
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_TAB = 15;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_LMENU = 56;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_RMENU = 184;
    public static final int KEY_LMETA = 219;

    /** Key names by code, as LWJGL 2 names them (getKeyName / getKeyIndex). */
    private static final String[] NAMES = new String[256];

    public static final int EVENT_SIZE = 4 + 1 + 4 + 8 + 1;
    private static final ByteBuffer readBuffer = ByteBuffer.allocate(EVENT_SIZE * 100);
    private static final ByteBuffer keyDownBuffer = ByteBuffer.allocate(256);

    private static int eventKey;
    private static boolean eventState;
    private static int eventCharacter;

    static {
        String rows = "1234567890-=";
        for (int i = 0; i < rows.length(); i++) {
            name(2 + i, String.valueOf(rows.charAt(i)));
        }
        String[] letters = {"QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
        int[] starts = {16, 30, 44};
        for (int r = 0; r < letters.length; r++) {
            for (int i = 0; i < letters[r].length(); i++) {
                name(starts[r] + i, String.valueOf(letters[r].charAt(i)));
            }
        }
        for (int i = 0; i < 10; i++) {
            name(59 + i, "F" + (i + 1));
        }
        name(0, "NONE");
        name(KEY_ESCAPE, "ESCAPE");
        name(14, "BACK");
        name(KEY_TAB, "TAB");
        name(KEY_RETURN, "RETURN");
        name(KEY_LCONTROL, "LCONTROL");
        name(KEY_LSHIFT, "LSHIFT");
        name(53, "SLASH");
        name(KEY_RSHIFT, "RSHIFT");
        name(KEY_LMENU, "LMENU");
        name(57, "SPACE");
        name(KEY_RCONTROL, "RCONTROL");
        name(KEY_RMENU, "RMENU");
        name(KEY_LMETA, "LMETA");
        readBuffer.limit(0);
    }

    private static void name(int code, String name) {
        NAMES[code] = name;
    }

    /** The name of a key code, or null for a code with no name. */
    public static synchronized String getKeyName(int code) {
        // Only the keys named in the static block have names, and other or out-of-range codes give
        // null here; LWJGL names every key it declares and throws on a code outside its table.
        return code >= 0 && code < NAMES.length ? NAMES[code] : null;
    }

    /** The stand-in's keyboard exists from the start. */
    public static boolean isCreated() {
        // Always true here; LWJGL's is true only between Keyboard.create and destroy.
        return true;
    }

    /** The code of a key name such as "T" or "ESCAPE", or 0 (KEY_NONE) for an unknown name. */
    public static int getKeyIndex(String name) {
        for (int code = 0; code < NAMES.length; code++) {
            if (name.equals(NAMES[code])) {
                return code;
            }
        }
        return 0;
    }

    /** The character a key types on a plain (US) keyboard without shift, 0 for none. */
    static char character(int code) {
        String name = NAMES[code];
        if (name == null) {
            return 0;
        }
        if (name.length() == 1) {
            return Character.toLowerCase(name.charAt(0));
        }
        return code == 53 ? '/' : code == 57 ? ' ' : code == KEY_RETURN ? '\r' : 0;
    }

    /** Queues a key going down or up, as the window system would. */
    public static synchronized void enqueue(int key, boolean down) {
        if (readBuffer.limit() + EVENT_SIZE > readBuffer.capacity()) {
            readBuffer.compact();
            readBuffer.flip();
        }
        int at = readBuffer.limit();
        readBuffer.limit(at + EVENT_SIZE);
        readBuffer.putInt(at, key);
        readBuffer.put(at + 4, (byte) (down ? 1 : 0));
        readBuffer.putInt(at + 5, down ? character(key) : 0);
        readBuffer.putLong(at + 9, System.nanoTime());
        readBuffer.put(at + 17, (byte) 0);
    }

    /** Reads the next queued event; false when the queue is empty. */
    public static synchronized boolean next() {
        if (readBuffer.remaining() < EVENT_SIZE) {
            return false;
        }
        eventKey = readBuffer.getInt() & 0xFF;
        eventState = readBuffer.get() != 0;
        eventCharacter = readBuffer.getInt();
        readBuffer.getLong();
        readBuffer.get();
        // Held keys follow the events read, so isKeyDown sees a key only after next reads its down
        // event; in LWJGL the held state comes from polling at Display.update.
        keyDownBuffer.put(eventKey, (byte) (eventState ? 1 : 0));
        return true;
    }

    public static int getEventKey() {
        return eventKey;
    }

    public static boolean getEventKeyState() {
        return eventState;
    }

    public static char getEventCharacter() {
        return (char) eventCharacter;
    }

    public static boolean isKeyDown(int key) {
        return keyDownBuffer.get(key) != 0;
    }
}
