package com.veldemex.agenttesttoolkit.client;

/**
 * The pixel arithmetic of the mouse-cursor hold. A GUI coordinate covers a
 * range of framebuffer pixels, and the scale between them can be fractional;
 * the chosen pixel is the middle of that range. Pixel values are y-up where
 * the GUI is y-down.
 */
public final class PointerPixels {

    private PointerPixels() { }

    public static int pixelX(int guiX, int guiWidth, int displayWidth) {
        return middle(guiX, guiWidth, displayWidth);
    }

    /** {@code guiY} is y-down; the returned value is y-up. */
    public static int pixelY(int guiY, int guiHeight, int displayHeight) {
        // The GUI row is flipped before mapping, so gui row 0 lands on the highest pixel rows.
        return middle(guiHeight - 1 - guiY, guiHeight, displayHeight);
    }

    public static int guiX(int pixelX, int guiWidth, int displayWidth) {
        return pixelX * guiWidth / displayWidth;
    }

    public static int guiY(int pixelY, int guiHeight, int displayHeight) {
        return guiHeight - pixelY * guiHeight / displayHeight - 1;
    }

    /**
     * Non-positive sizes give 0.
     */
    private static int middle(int unit, int units, int pixels) {
        if (units <= 0 || pixels <= 0) return 0;
        // These are the first and last pixels whose start falls in the unit, and long keeps the
        // products from overflowing. For example, with unit 10, 320 units and 854 pixels, first is
        // 27, last is 29 and the middle is 28.
        long first = ((long) unit * pixels + units - 1) / units;
        long last = ((long) (unit + 1) * pixels + units - 1) / units - 1;
        // When pixels are fewer than units, a unit can own no pixel start, so the first pixel is
        // used.
        if (last < first) last = first;
        return (int) ((first + last) / 2);
    }
}
