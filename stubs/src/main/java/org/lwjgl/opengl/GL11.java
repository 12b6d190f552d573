// Stand-in for LWJGL 2's GL11: the stand-in has no renderer, only the capability switches GlStateManager sets.
package org.lwjgl.opengl;

import java.util.HashSet;
import java.util.Set;

public class GL11 {
    public static final int GL_BLEND = 0x0BE2;

    /**
     * Switches are only recorded here and read back by glIsEnabled; LWJGL passes them to OpenGL
     * and needs a current context.
     */
    private static final Set<Integer> ENABLED = new HashSet<Integer>();

    public static synchronized void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static synchronized void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static synchronized boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }
}
