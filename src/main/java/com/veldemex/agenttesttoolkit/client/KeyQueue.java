package com.veldemex.agenttesttoolkit.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.lwjgl.input.Keyboard;

/**
 * The input queue a key transition is written to, so the game reads it as
 * ordinary keyboard input. {@link Lwjgl2} writes into LWJGL2's native
 * {@code Keyboard.readBuffer} when the keyboard is created; {@link Cleanroom}
 * calls the port's own {@code key} method on its legacy queues otherwise.
 */
interface KeyQueue {

    /**
     * The LWJGL2 queue is chosen when the keyboard is created; otherwise the Cleanroom port's
     * queues are used.
     */
    QueueChoice<KeyQueue> CHOICE =
            new QueueChoice<KeyQueue>(() -> Keyboard.isCreated(), Lwjgl2::find, Cleanroom::find);

    /** Whether a transition for this key can reach the game through this queue. */
    boolean reaches(int keyCode);

    /** Writes one key transition with no typed character. */
    void add(int keyCode, boolean down);

    /**
     * Writes one key transition carrying a typed character in the same event.
     * A character of 0 means none.
     */
    void addTyped(int keyCode, char character, boolean down);

    /** LWJGL2: writes events straight into the keyboard's native read buffer. */
    final class Lwjgl2 implements KeyQueue {

        /**
         * 18 bytes, matching the offsets in append: key code 0-3, pressed 4, character 5-8,
         * timestamp 9-16, repeat 17.
         */
        static final int EVENT_SIZE = 1 + 1 + 4 + 8 + 4;

        private final Field readBuffer;

        Lwjgl2(Field readBuffer) {
            this.readBuffer = readBuffer;
        }

        static Lwjgl2 find() throws ReflectiveOperationException {
            Field eventSize = Keyboard.class.getDeclaredField("EVENT_SIZE");
            // A different event size means a different layout, so this is reported as a missing
            // field rather than writing misaligned events.
            if (eventSize.getInt(null) != EVENT_SIZE) {
                throw new NoSuchFieldException("EVENT_SIZE");
            }
            Field readBuffer = Keyboard.class.getDeclaredField("readBuffer");
            // The buffer field is read reflectively; setAccessible lets it be read whatever its
            // access.
            readBuffer.setAccessible(true);
            // Checked here so later reads can treat the field's value as a ByteBuffer.
            if (!(readBuffer.get(null) instanceof ByteBuffer)) {
                throw new NoSuchFieldException("readBuffer");
            }
            return new Lwjgl2(readBuffer);
        }

        /** Key codes 1..255; 0 is no key. */
        @Override
        public boolean reaches(int keyCode) {
            return keyCode > 0 && keyCode < 256;
        }

        @Override
        public void add(int keyCode, boolean down) {
            // Character 0 marks the event as carrying no typed character.
            append(QueueChoice.readBuffer(readBuffer), keyCode, down, 0, System.nanoTime());
        }

        @Override
        public void addTyped(int keyCode, char character, boolean down) {
            append(QueueChoice.readBuffer(readBuffer), keyCode, down, character, System.nanoTime());
        }

        /** Package-private so the offsets are testable on a plain buffer. */
        static void append(ByteBuffer buffer, int keyCode, boolean down,
                int character, long nanos) {
            // Every field is written at an absolute index from the reserved offset, so these puts
            // leave the buffer's position to reserve alone.
            int at = QueueChoice.reserve(buffer, EVENT_SIZE);
            buffer.putInt(at, keyCode);                  // key code
            buffer.put(at + 4, (byte) (down ? 1 : 0));   // pressed
            // The char is widened to a 4-byte int.
            buffer.putInt(at + 5, character);            // typed character
            buffer.putLong(at + 9, nanos);               // timestamp
            // Written events are never marked as repeats.
            buffer.put(at + 17, (byte) 0);               // repeat
        }
    }

    /** The Cleanroom port: calls the legacy queues' {@code key} method reflectively. */
    final class Cleanroom implements KeyQueue {

        private final Object queues;
        private final Method key;
        private final Method toSdl;

        Cleanroom(Object queues, Method key, Method toSdl) {
            this.queues = queues;
            this.key = key;
            this.toSdl = toSdl;
        }

        /**
         * Needs the window's legacy queues and their key(int, int, boolean, boolean, char, long)
         * method; any missing piece throws.
         */
        static Cleanroom find() throws ReflectiveOperationException {
            Object window = RawKeys.CleanroomWindow.main();
            Field legacy = window.getClass().getDeclaredField("legacy");
            legacy.setAccessible(true);
            Object queues = legacy.get(window);
            Method key = queues.getClass().getDeclaredMethod("key",
                    int.class, int.class, boolean.class, boolean.class, char.class, long.class);
            key.setAccessible(true);
            // Loaded without initializing, through this class's loader.
            Class<?> scancodes = Class.forName("com.cleanroommc.lwjgly.rt.Scancodes", false,
                    KeyQueue.class.getClassLoader());
            return new Cleanroom(queues, key, scancodes.getMethod("toSdl", int.class));
        }

        /** Only keys the port maps to an SDL scancode reach the game. */
        @Override
        public boolean reaches(int keyCode) {
            // Key 0 and negative codes are rejected before toSdl is ever called.
            return keyCode > 0 && scancode(keyCode) > 0;
        }

        @Override
        public void add(int keyCode, boolean down) {
            // '\0' means no typed character.
            invoke(scancode(keyCode), down, '\0');
        }

        @Override
        public void addTyped(int keyCode, char character, boolean down) {
            // Key 0 still carries its character, with scancode 0.
            invoke(keyCode == 0 ? 0 : scancode(keyCode), down, character);
        }

        private void invoke(int scancode, boolean down, char character) {
            try {
                // The second and fourth arguments are always 0 and false here.
                key.invoke(queues, scancode, 0, down, false, character, System.nanoTime());
            } catch (ReflectiveOperationException impossible) {
                // Reflection failures become unchecked, keeping the cause and naming its type.
                throw new IllegalStateException(impossible.getClass().getSimpleName(), impossible);
            }
        }

        private int scancode(int keyCode) {
            try {
                return (int) toSdl.invoke(null, keyCode);
            } catch (ReflectiveOperationException impossible) {
                throw new IllegalStateException(impossible.getClass().getSimpleName(), impossible);
            }
        }
    }
}
