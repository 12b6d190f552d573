package com.veldemex.agenttesttoolkit.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.lwjgl.input.Mouse;

/**
 * The input queue mouse button and wheel events are written to, so the game
 * reads them as ordinary mouse input: LWJGL2's native buffer or the Cleanroom
 * port's legacy queues.
 */
interface MouseQueue {

    /** Mouse buttons are key codes offset by this much below zero. */
    int MOUSE_KEY_OFFSET = 100;

    /**
     * Buttons 0 to 15.
     */
    int MAX_BUTTONS = 16;

    /** Wheel amount per notch in LWJGL2's events. */
    int WHEEL_PER_NOTCH = 120;

    /** The mouse button a negative key code names (key code + 100), or -1. */
    static int button(int keyCode) {
        // -100 gives button 0 and -85 gives 15; -84, -101 and any code of 0 or above give -1.
        int button = keyCode + MOUSE_KEY_OFFSET;
        return keyCode < 0 && button >= 0 && button < MAX_BUTTONS ? button : -1;
    }

    /** Writes one button transition at the current cursor position. */
    void add(int button, boolean down);

    /**
     * Writes one wheel event.
     *
     * @param notches how many notches to scroll; the sign gives the direction
     */
    void wheel(int notches);

    /**
     * Same choice as keys, decided by whether the mouse is created.
     */
    QueueChoice<MouseQueue> CHOICE =
            new QueueChoice<MouseQueue>(() -> Mouse.isCreated(), Lwjgl2::find, Cleanroom::find);

    final class Lwjgl2 implements MouseQueue {

        /**
         * 22 bytes, matching append: button 0, pressed 1, first 2-5, second 6-9, wheel 10-13,
         * timestamp 14-21.
         */
        static final int EVENT_SIZE = 1 + 1 + 4 + 4 + 8 + 4;

        private final Field readBuffer;

        private Lwjgl2(Field readBuffer) {
            this.readBuffer = readBuffer;
        }

        static Lwjgl2 find() throws ReflectiveOperationException {
            Field eventSize = Mouse.class.getDeclaredField("EVENT_SIZE");
            // LWJGL 2 keeps the mouse's event size private.
            eventSize.setAccessible(true);
            // A different event size means a different layout, so this is reported as a missing
            // field.
            if (eventSize.getInt(null) != EVENT_SIZE) {
                throw new NoSuchFieldException("EVENT_SIZE");
            }
            Field readBuffer = Mouse.class.getDeclaredField("readBuffer");
            readBuffer.setAccessible(true);
            if (!(readBuffer.get(null) instanceof ByteBuffer)) {
                throw new NoSuchFieldException("readBuffer");
            }
            return new Lwjgl2(readBuffer);
        }

        @Override
        public void add(int button, boolean down) {
            // With the cursor grabbed both position ints are written as 0; otherwise the current
            // cursor x and y.
            boolean grabbed = Mouse.isGrabbed();
            append(QueueChoice.readBuffer(readBuffer), button, down,
                    grabbed ? 0 : Mouse.getX(), grabbed ? 0 : Mouse.getY(), System.nanoTime());
        }

        @Override
        public void wheel(int notches) {
            // Button -1: a wheel-only event.
            boolean grabbed = Mouse.isGrabbed();
            // Two notches down become -240 in the wheel field.
            append(QueueChoice.readBuffer(readBuffer), -1, false,
                    grabbed ? 0 : Mouse.getX(), grabbed ? 0 : Mouse.getY(),
                    notches * WHEEL_PER_NOTCH, System.nanoTime());
        }

        /** Package-private so the offsets are testable on a plain buffer. */
        static void append(ByteBuffer buffer, int button, boolean down, int first, int second,
                long nanos) {
            // Button events carry a wheel amount of 0.
            append(buffer, button, down, first, second, 0, nanos);
        }

        static void append(ByteBuffer buffer, int button, boolean down, int first, int second,
                int wheel, long nanos) {
            int at = QueueChoice.reserve(buffer, EVENT_SIZE);
            // Truncated to a byte, so the wheel-only button -1 is stored as 0xFF.
            buffer.put(at, (byte) button);                   // button
            buffer.put(at + 1, (byte) (down ? 1 : 0));       // pressed
            buffer.putInt(at + 2, first);
            buffer.putInt(at + 6, second);
            buffer.putInt(at + 10, wheel);
            buffer.putLong(at + 14, nanos);
        }
    }

    final class Cleanroom implements MouseQueue {

        private final Object window;
        private final Object queues;
        private final Method button;
        private final Method wheel;
        private final Method mouseX;
        private final Method mouseY;
        private final Method pixelX;
        private final Method pixelY;

        private Cleanroom(Object window, Object queues, Method button, Method wheel,
                Method mouseX, Method mouseY, Method pixelX, Method pixelY) {
            this.window = window;
            this.queues = queues;
            this.button = button;
            this.wheel = wheel;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.pixelX = pixelX;
            this.pixelY = pixelY;
        }

        /**
         * Needs the window's legacy queues with button(int, boolean, float, float, long) and
         * wheel(float, float, float, long), and the window's pixelX, pixelY, mouseX and mouseY;
         * any missing piece throws.
         */
        static Cleanroom find() throws ReflectiveOperationException {
            Object window = RawKeys.CleanroomWindow.main();
            Class<?> type = window.getClass();
            Field legacy = type.getDeclaredField("legacy");
            legacy.setAccessible(true);
            Object queues = legacy.get(window);
            Method button = queues.getClass().getDeclaredMethod("button",
                    int.class, boolean.class, float.class, float.class, long.class);
            button.setAccessible(true);
            Method wheel = queues.getClass().getDeclaredMethod("wheel",
                    float.class, float.class, float.class, long.class);
            wheel.setAccessible(true);
            Method pixelX = type.getDeclaredMethod("pixelX", float.class);
            pixelX.setAccessible(true);
            Method pixelY = type.getDeclaredMethod("pixelY", float.class);
            pixelY.setAccessible(true);
            return new Cleanroom(window, queues,
                    button, wheel, type.getMethod("mouseX"), type.getMethod("mouseY"),
                    pixelX, pixelY);
        }

        /**
         * Maps LWJGL's button numbers (0 left, 1 right, 2 middle) to SDL's
         * (1 left, 2 middle, 3 right); higher buttons shift up by one.
         */
        static int sdlButton(int lwjgl) {
            // 0 gives 1, 1 gives 3, 2 gives 2, 3 gives 4.
            return lwjgl == 1 ? 3 : lwjgl == 2 ? 2 : lwjgl + 1;
        }

        @Override
        public void add(int button, boolean down) {
            // The event carries the cursor position at the moment it is written.
            try {
                // pixelX must return a boxed Float for this cast to hold.
                float x = (Float) pixelX.invoke(window, mouseX.invoke(window));
                float y = (Float) pixelY.invoke(window, mouseY.invoke(window));
                this.button.invoke(queues, sdlButton(button), down, x, y, System.nanoTime());
            } catch (ReflectiveOperationException impossible) {
                throw new IllegalStateException(
                        impossible.getClass().getSimpleName(), impossible);
            }
        }

        @Override
        public void wheel(int notches) {
            try {
                float x = (Float) pixelX.invoke(window, mouseX.invoke(window));
                float y = (Float) pixelY.invoke(window, mouseY.invoke(window));
                // The notch count goes over as is; only the LWJGL2 path scales it by
                // WHEEL_PER_NOTCH.
                wheel.invoke(queues, x, y, (float) notches, System.nanoTime());
            } catch (ReflectiveOperationException impossible) {
                throw new IllegalStateException(
                        impossible.getClass().getSimpleName(), impossible);
            }
        }
    }
}
