// Stand-in for LWJGL 2's Display: the stand-in game has no window; its display counts as the active (focused)
// window.
package org.lwjgl.opengl;

public class Display {
    /**
     * Always true here; LWJGL's is true only while the window has the focus.
     */
    public static boolean isActive() {
        return true;
    }
}
