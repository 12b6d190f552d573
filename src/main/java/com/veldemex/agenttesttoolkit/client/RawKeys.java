package com.veldemex.agenttesttoolkit.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.lwjgl.input.Keyboard;

/**
 * The global keyboard held-key state, written so that {@code Keyboard.isKeyDown} reads it back.
 *
 * <p>On a LWJGL 2 build the state is {@code org.lwjgl.input.Keyboard.keyDownBuffer}.  Otherwise the
 * Cleanroom backend uses the {@code keys} table of {@code com.cleanroommc.client.sdl.Window.main},
 * indexed by SDL scancode.  A backend is only used when a write to it is read back through
 * {@code Keyboard.isKeyDown}.
 */
interface RawKeys {

    /** The implementation, for the statistics. */
    String name();

    /** Whether the key is held in this backend's state. */
    boolean isDown(int lwjglCode);

    /** Set what the next read should see.  Nothing here touches the queues. */
    void setDown(int lwjglCode, boolean down);

    /** The decided route.  Resolution is latched -- the keyboard backend does not change. */
    final class Choice {
        /**
         * These are static: one resolution per class loader, shared by every caller.
         */
        private static boolean resolved;
        private static RawKeys backend;
        private static final RouteState STATE = new RouteState();

        private Choice() {
        }

        static synchronized RawKeys get() {
            // While the keyboard is not created, nothing is latched, so a later call tries again.
            if (!resolved) {
                if (!Keyboard.isCreated()) return null;
                resolved = true;
                backend = find();
            }
            return STATE.isFailed() ? null : backend;
        }

        /**
         * This returns the backend even after a latched failure, and null before resolution.
         */
        static synchronized RawKeys resolved() {
            return backend;
        }

        static synchronized RouteState state() {
            get();
            return STATE;
        }

        static synchronized void failed(final RuntimeException failure) {
            STATE.fail(failure.getClass().getSimpleName());
        }

        /** Write the held flag; a release goes to the resolved backend even after a failure. */
        static void write(final int lwjglCode, final boolean down) {
            // A press needs a working route, but a release goes to the resolved backend even after
            // a failure. This way a key written down is not left down.
            final RawKeys keys = down ? get() : resolved();
            if (keys == null) return;
            try {
                keys.setDown(lwjglCode, down);
            } catch (final RuntimeException failure) {
                // A failed write latches the route: later presses are dropped, but releases still
                // reach the resolved backend.
                failed(failure);
            }
        }

        /**
         * Prefer LWJGL 2. Use Cleanroom only after LWJGL 2 fails to resolve or to read back; when
         * neither works, the state is failed.
         */
        private static RawKeys find() {
            String lwjgl2Failure;
            try {
                final RawKeys lwjgl2 = Lwjgl2.find();
                // A field that is found but not read back counts as a LWJGL 2 failure, so
                // Cleanroom is tried.
                if (readsBack(lwjgl2)) return lwjgl2;
                // A found field the game does not read.
                lwjgl2Failure = "readBack";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError notLwjgl2) {
                lwjgl2Failure = notLwjgl2.getClass().getSimpleName();
            }
            try {
                final RawKeys cleanroom = Cleanroom.find();
                if (readsBack(cleanroom)) return cleanroom;
                // In this case only "readBack" is recorded; the LWJGL 2 reason is not kept.
                STATE.fail("readBack");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError notCleanroom) {
                STATE.fail(lwjgl2Failure + "," + notCleanroom.getClass().getSimpleName());
            }
            return null;
        }

        /**
         * Writes left shift down, checks that {@code Keyboard.isKeyDown} sees it, then restores the
         * previous state.
         */
        private static boolean readsBack(final RawKeys keys) {
            // This read is outside the try, so if it throws, the exception reaches find's catch
            // and counts as a failed lookup.
            final boolean before = keys.isDown(Keyboard.KEY_LSHIFT);
            try {
                keys.setDown(Keyboard.KEY_LSHIFT, true);
                return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT);
            } catch (final RuntimeException notThisKeyboard) {
                return false;
            } finally {
                // The earlier state is restored whether the read-back worked, failed or threw, so
                // the probe never leaves Shift held.
                keys.setDown(Keyboard.KEY_LSHIFT, before);
            }
        }
    }

    /**
     * LWJGL 2.  The buffer is the {@code keyDownBuffer} field itself, so a store here is visible to
     * {@code isKeyDown(int)}.
     */
    final class Lwjgl2 implements RawKeys {
        private final ByteBuffer buffer;

        Lwjgl2(final ByteBuffer buffer) {
            this.buffer = buffer;
        }

        /** @throws ReflectiveOperationException the name drifted */
        static Lwjgl2 find() throws ReflectiveOperationException {
            final Field field = Keyboard.class.getDeclaredField("keyDownBuffer");
            field.setAccessible(true);
            final Object value = field.get(null);
            // A value of another type is reported as a missing field, so find treats both cases
            // the same.
            if (value instanceof ByteBuffer) return new Lwjgl2((ByteBuffer) value);
            throw new NoSuchFieldException("keyDownBuffer");
        }

        @Override
        public String name() {
            return "lwjgl2";
        }

        @Override
        public boolean isDown(final int lwjglCode) {
            // Only codes from 1 to capacity minus 1 are read; others read as up. The absolute get
            // ignores position and limit.
            return lwjglCode > 0 && lwjglCode < this.buffer.capacity() && this.buffer.get(lwjglCode) != 0;
        }

        @Override
        public void setDown(final int lwjglCode, final boolean down) {
            if (lwjglCode > 0 && lwjglCode < this.buffer.capacity()) {
                // The absolute put leaves the buffer's position unchanged; codes out of range are
                // dropped.
                this.buffer.put(lwjglCode, (byte) (down ? 1 : 0));
            }
        }
    }

    /**
     * Cleanroom: the {@code keys} table of {@code Window.main}, indexed by the SDL scancode that
     * {@code Scancodes.toSdl} maps a LWJGL key code to.
     */
    final class Cleanroom implements RawKeys {
        private final boolean[] keys;
        private final Method toSdl;

        private Cleanroom(final boolean[] keys, final Method toSdl) {
            this.keys = keys;
            this.toSdl = toSdl;
        }

        /** @throws ReflectiveOperationException the cleanroom name drifted */
        static Cleanroom find() throws ReflectiveOperationException {
            final Object window = CleanroomWindow.main();
            final Field keysField = window.getClass().getDeclaredField("keys");
            keysField.setAccessible(true);
            final Object keys = keysField.get(window);
            if (!(keys instanceof boolean[])) throw new NoSuchFieldException("keys");
            // The class is loaded without running its static initializer.
            final Class<?> scancodes = Class.forName("com.cleanroommc.lwjgly.rt.Scancodes", false,
                    RawKeys.class.getClassLoader());
            final Method toSdl = scancodes.getMethod("toSdl", int.class);
            return new Cleanroom((boolean[]) keys, toSdl);
        }

        private int index(final int lwjglCode) {
            try {
                // Reflective failures are rethrown as IllegalStateException, a RuntimeException,
                // which write and readsBack catch.
                return (Integer) this.toSdl.invoke(null, lwjglCode);
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        @Override
        public String name() {
            return "cleanroom";
        }

        @Override
        public boolean isDown(final int lwjglCode) {
            final int index = this.index(lwjglCode);
            // As with LWJGL 2, index 0 and indexes out of range read as up and are never written.
            return index > 0 && index < this.keys.length && this.keys[index];
        }

        @Override
        public void setDown(final int lwjglCode, final boolean down) {
            final int index = this.index(lwjglCode);
            if (index > 0 && index < this.keys.length) this.keys[index] = down;
        }
    }

    /** Looks up {@code com.cleanroommc.client.sdl.Window.main}. */
    final class CleanroomWindow {
        static final String WINDOW = "com.cleanroommc.client.sdl.Window";

        private CleanroomWindow() {
        }

        /**
         * @throws ClassNotFoundException this is not a Cleanroom game
         * @throws ReflectiveOperationException the name drifted
         * @throws IllegalStateException no window is set
         */
        static Object main() throws ReflectiveOperationException {
            // ClassNotFoundException here means this is not a Cleanroom game; find catches it as a
            // failed lookup.
            final Class<?> type = Class.forName(WINDOW, false, RawKeys.class.getClassLoader());
            final Field main = type.getDeclaredField("main");
            main.setAccessible(true);
            final Object window = main.get(null);
            // An unset window throws a RuntimeException, which find also catches.
            if (window == null) throw new IllegalStateException("noWindow");
            return window;
        }
    }

}
