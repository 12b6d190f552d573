/*
 * Keeps the cursor pinned to one framebuffer pixel while a given screen stays open, then writes
 * the earlier position back. hold turns GUI coordinates into a y-up pixel through PointerPixels,
 * and holdAt saves the current position, converts the pixel into backend units and writes it at
 * once. tickStart and renderStart must then run each tick and frame: follow rewrites the target,
 * adopts any outside move as the position to restore, and ends the hold when the open screen
 * changes.
 */
package com.veldemex.agenttesttoolkit.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/**
 * Holds the mouse cursor at a fixed spot while a screen is open, and puts the
 * real position back once the hold ends.
 */
public final class Pointer {

    /**
     * HELD and PARKED differ only in what state() reports; every check in this class compares
     * against FREE alone.
     */
    public enum State { FREE, HELD, PARKED }

    interface Backend {

        float[] read();

        void write(float x, float y);

        float[] valuesFor(int pixelX, int pixelY);
    }

    static final QueueChoice<Backend> CHOICE = new QueueChoice<Backend>(
            () -> org.lwjgl.input.Mouse.isCreated(), Lwjgl2::find, Cleanroom::find);

    private final QueueChoice<Backend> choice;
    private State state = State.FREE;
    private Object screen;
    private float[] target;
    /**
     * Null until the first write of a hold, which makes reassert take whatever it reads as the
     * position to restore.
     */
    private float[] lastWritten;
    private float[] real;
    private long holdId;
    /**
     * Ids start at 1 and only grow, so 0 is free to mean that no hold was made.
     */
    private long nextId = 1L;
    private int frames;
    /**
     * Id and outcome of the latest restore, kept so release(id) can still answer for a hold that
     * ended on its own.
     */
    private long endedId;
    private boolean endedRestored;

    public Pointer() { this(CHOICE); }

    Pointer(QueueChoice<Backend> choice) { this.choice = choice; }

    public boolean available() { return choice.get() != null; }

    public String takeFailureName() { return choice.state().takeFailureName(); }

    public long hold(Minecraft mc, GuiScreen open, int mouseX, int mouseY, boolean park) {
        // The open screen's field_146294_l and field_146295_m go in as the GUI size and mc's
        // field_71443_c and field_71440_d as the display size.
        return holdAt(open, PointerPixels.pixelX(mouseX, open.field_146294_l, mc.field_71443_c),
                PointerPixels.pixelY(mouseY, open.field_146295_m, mc.field_71440_d), park);
    }

    long holdAt(Object open, int pixelX, int pixelY, boolean park) {
        Backend b = choice.get();
        if (b == null) return 0;
        try {
            // Only a free pointer saves the current position, so holding again while held keeps
            // the position from before the first hold.
            if (state == State.FREE) {
                real = b.read();
                lastWritten = null;
            }
            target = b.valuesFor(pixelX, pixelY);
            screen = open;
            state = park ? State.PARKED : State.HELD;
            holdId = nextId++;
            frames = 0;
            reassert(b);
            return holdId;
        } catch (RuntimeException e) {
            // Any runtime failure is reported to the choice and leaves the pointer free without
            // restoring; 0 tells the caller no hold exists.
            choice.failed(e);
            state = State.FREE;
            return 0;
        }
    }

    public Boolean release(long id) {
        // A live hold with this id is restored now; an id that already ended reports that
        // restore's outcome again; any other id, 0 included, gives null.
        if (id != 0 && id == holdId && state != State.FREE) return restore();
        if (id != 0 && id == endedId) return endedRestored;
        return null;
    }

    public Boolean release() {
        return state == State.FREE ? null : restore();
    }

    public State state() { return state; }

    public boolean holds(long id) {
        return id != 0 && id == holdId && state != State.FREE;
    }

    public int frames() { return frames; }

    public void tickStart(Minecraft mc) { follow(mc.field_71462_r, false); }

    public void renderStart(Minecraft mc) { follow(mc.field_71462_r, true); }

    void follow(Object current, boolean render) {
        if (state == State.FREE) return;
        // Any other screen object means the hold is over, so the position is written back before
        // anything else.
        if (current != screen) { restore(); return; }
        Backend b = choice.get();
        if (b == null) { state = State.FREE; return; }
        try {
            reassert(b);
            // Only render calls count, so frames tells how many frames were drawn with the cursor
            // held.
            if (render) frames++;
        } catch (RuntimeException e) {
            choice.failed(e);
            state = State.FREE;
        }
    }

    private void reassert(Backend b) {
        float[] current = b.read();
        // If the cursor no longer shows what was last written, something else moved it, and that
        // new position is what restore will put back.
        if (lastWritten == null || current[0] != lastWritten[0] || current[1] != lastWritten[1]) {
            real = current;
        }
        b.write(target[0], target[1]);
        lastWritten = target;
    }

    public void screenOpening(Object opening) {
        if (state != State.FREE && opening != screen) restore();
    }

    private boolean restore() {
        long id = holdId;
        // The hold is freed before writing, so a failing write still ends it and the result is
        // false.
        state = State.FREE;
        screen = null;
        boolean ok = false;
        Backend b = choice.get();
        if (b != null && real != null) {
            try { b.write(real[0], real[1]); ok = true; }
            catch (RuntimeException e) { choice.failed(e); }
        }
        endedId = id;
        endedRestored = ok;
        return ok;
    }

    static final class Lwjgl2 implements Backend {

        private final Field x, y;

        private Lwjgl2(Field x, Field y) { this.x = x; this.y = y; }

        /**
         * Mouse must declare int fields named x and y; a wrong type counts as not found, and the
         * trial getInt makes an access failure surface here rather than on first use.
         */
        static Lwjgl2 find() throws ReflectiveOperationException {
            Field fx = Mouse.class.getDeclaredField("x");
            Field fy = Mouse.class.getDeclaredField("y");
            if (fx.getType() != int.class || fy.getType() != int.class)
                throw new NoSuchFieldException("x");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.getInt(null);
            return new Lwjgl2(fx, fy);
        }

        @Override
        public float[] read() {
            try { return new float[] { x.getInt(null), y.getInt(null) }; }
            catch (IllegalAccessException e) { throw new IllegalStateException(e.getClass().getSimpleName(), e); }
        }

        @Override
        public void write(float newX, float newY) {
            // Casting truncates, so 12.7 would land on 12; valuesFor here only ever supplies whole
            // pixels.
            try { x.setInt(null, (int) newX); y.setInt(null, (int) newY); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e.getClass().getSimpleName(), e); }
        }

        @Override
        public float[] valuesFor(int pixelX, int pixelY) { return new float[] { pixelX, pixelY }; }
    }

    static final class Cleanroom implements Backend {

        private final Object window;
        private final Field mouseX, mouseY;
        private final Method pixelX, pixelY, pixelHeight;

        private Cleanroom(Object window, Field mouseX, Field mouseY,
                Method pixelX, Method pixelY, Method pixelHeight) {
            this.window = window; this.mouseX = mouseX; this.mouseY = mouseY;
            this.pixelX = pixelX; this.pixelY = pixelY; this.pixelHeight = pixelHeight;
        }

        static Cleanroom find() throws ReflectiveOperationException {
            return forWindow(RawKeys.CleanroomWindow.main());
        }

        /**
         * Binds the float fields mouseX and mouseY and the methods pixelX, pixelY and pixelHeight
         * of the given window; any missing or wrongly typed member throws, so find fails as a
         * whole.
         */
        static Cleanroom forWindow(Object window) throws ReflectiveOperationException {
            Class<?> w = window.getClass();
            Field x = w.getDeclaredField("mouseX");
            Field y = w.getDeclaredField("mouseY");
            if (x.getType() != float.class || y.getType() != float.class)
                throw new NoSuchFieldException("mouseX");
            x.setAccessible(true);
            y.setAccessible(true);
            Method px = w.getDeclaredMethod("pixelX", float.class);
            px.setAccessible(true);
            Method py = w.getDeclaredMethod("pixelY", float.class);
            py.setAccessible(true);
            Method ph = w.getMethod("pixelHeight");
            ph.setAccessible(true);
            return new Cleanroom(window, x, y, px, py, ph);
        }

        @Override
        public float[] read() {
            try { return new float[] { mouseX.getFloat(window), mouseY.getFloat(window) }; }
            catch (IllegalAccessException e) { throw new IllegalStateException(e.getClass().getSimpleName(), e); }
        }

        @Override
        public void write(float x, float y) {
            try { mouseX.setFloat(window, x); mouseY.setFloat(window, y); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e.getClass().getSimpleName(), e); }
        }

        @Override
        public float[] valuesFor(int x, int y) {
            try {
                float scale = (Float) pixelX.invoke(window, 1.0f);
                float scaleY = (Float) pixelY.invoke(window, 1.0f);
                int height = (Integer) pixelHeight.invoke(window);
                if (scale <= 0 || scaleY <= 0) throw new IllegalStateException("noWindowSize");
                // The results of pixelX(1.0) and pixelY(1.0) are divisors and must be positive, or
                // holdAt drops the hold; with both at 2 and height 480, pixel (10, 100) becomes
                // (10.5 / 2, (480 - 1 - 100 + 0.5) / 2) = (5.25, 189.75), aiming at the pixel's
                // centre with y flipped.
                return new float[] {
                        (x + 0.5f) / scale,
                        (height - 1 - y + 0.5f) / scaleY
                };
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getClass().getSimpleName(), e);
            }
        }
    }
}
