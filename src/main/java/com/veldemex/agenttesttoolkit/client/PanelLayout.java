package com.veldemex.agenttesttoolkit.client;

/**
 * Where the panel stands on the right edge of the screen: below the toast
 * stack, inside the given band, and clear of the sidebar when it can be.
 * Plain ints only, no Minecraft.
 */
public final class PanelLayout {

    /** Widest the panel may be. */
    public static final int MAX_WIDTH = 200;

    /** The inset kept from the screen edges and from other elements. */
    public static final int EDGE = 4;

    /** Below this many rows of room the panel falls back to a larger band. */
    public static final int MIN_HEIGHT = 20;

    /** Height of one toast row. */
    public static final int TOAST_HEIGHT = 32;

    /** Most toast rows that can be stacked. */
    public static final int MAX_TOASTS = 5;

    /** One rectangle; width and height are never negative. */
    public static final class Rect {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            // Negative sizes become 0, so right() and bottom() are never less than x and y.
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
        }

        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /**
         * Shared interiors only: rectangles that touch at an edge don't overlap.
         * A null rectangle overlaps nothing.
         */
        boolean overlaps(Rect other) {
            // (0,0,10,10) and (10,0,5,5) share an edge and do not overlap.
            return other != null
                    && x < other.right() && other.x < right()
                    && y < other.bottom() && other.y < bottom();
        }

        @Override
        public String toString() {
            return x + "," + y + " " + width + "x" + height;
        }
    }

    private PanelLayout() {
    }

    /**
     * The widest the panel may be on a screen this wide, keeping the inset on
     * both sides and capped at {@link #MAX_WIDTH}. Never negative.
     */
    public static int maxWidth(int screenWidth) {
        // A width-100 screen gives 92, 300 gives 200, and 6 gives 0.
        return Math.max(0, Math.min(MAX_WIDTH, screenWidth - EDGE * 2));
    }

    /**
     * The number of toast rows in use: the highest occupied slot index plus one,
     * 0 for an empty stack, {@link #MAX_TOASTS} when the slots are unknown.
     */
    public static int toastRows(Object[] slots) {
        if (slots == null) {
            // Unknown slots are treated as a full stack.
            return MAX_TOASTS;
        }
        for (int i = slots.length - 1; i >= 0; i--) {
            if (slots[i] != null) {
                // Gaps below the last toast still count: slots a, null, b, null give 3.
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Where the panel stands. It is right-aligned in the band between the toast
     * stack (or {@code top}) and {@code bottom}; if that spot overlaps the
     * sidebar it moves below the sidebar, beside it, or shrinks into the room
     * above or below it, and otherwise keeps the spot at the top.
     */
    public static Rect place(int screenWidth, int screenHeight, int width, int height,
                             int top, int toastRows, int bottom, Rect sidebar) {
        int w = Math.min(Math.max(0, width), Math.max(0, Math.min(maxWidth(screenWidth), screenWidth)));
        int h = Math.max(0, height);
        // Right-aligned with the inset: screen 320 and width 200 give x 116.
        int x = Math.max(0, screenWidth - EDGE - w);
        // A panel shorter than MIN_HEIGHT needs only its own height: height 12 needs 12, height 50
        // needs 20.
        int least = Math.min(h, MIN_HEIGHT);
        // Two toast rows reach 64, so the band starts at max(top, 64) + 4.
        int toastsBottom = clamp(toastRows, 0, MAX_TOASTS) * TOAST_HEIGHT;
        int bandTop = clamp(Math.max(top, toastsBottom) + EDGE, 0, screenHeight);
        int bandBottom = clamp(bottom - EDGE, 0, screenHeight);
        if (bandBottom - bandTop < least) {
            // Too little room below the toasts: ignore them.
            bandTop = clamp(top + EDGE, 0, screenHeight);
        }
        if (bandBottom - bandTop < least) {
            // Still too little: use the whole screen height.
            bandTop = 0;
            bandBottom = screenHeight;
        }
        // The panel is cut to fit the band.
        h = Math.min(h, bandBottom - bandTop);
        Rect atTop = new Rect(x, bandTop, w, h);
        if (!atTop.overlaps(sidebar)) {
            return atTop;
        }
        // The sidebar is non-null here, since overlaps(null) is false. The room above may be
        // negative.
        int above = sidebar.y - EDGE - bandTop;
        int belowFrom = Math.max(bandTop, sidebar.bottom() + EDGE);
        int below = bandBottom - belowFrom;
        // Preference order: below the sidebar at full height, then left of it, then shrunk above
        // or below.
        if (h <= below) {
            return new Rect(x, belowFrom, w, h);
        }
        int besideX = sidebar.x - EDGE - w;
        if (besideX >= 0) {
            return new Rect(besideX, bandTop, w, h);
        }
        // Shrink into the larger room above or below the sidebar.
        if (above >= below && above > 0) {
            return new Rect(x, bandTop, w, above);
        }
        if (below > 0) {
            return new Rect(x, belowFrom, w, below);
        }
        // With no room above or below, the top spot is kept even though it overlaps the sidebar.
        return atTop;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
