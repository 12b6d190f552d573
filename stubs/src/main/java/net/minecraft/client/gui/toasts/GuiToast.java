// Stand-in for Minecraft 1.12.2's GuiToast: the toasts shown in the top right corner (five slots) and those
// waiting for a slot. Nothing in the stand-in raises a toast.
package net.minecraft.client.gui.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Cannot add or draw toasts, unlike Minecraft's.
 */
public class GuiToast {
    /** visible */
    private final Object[] field_191791_g = new Object[5];
    /** toastsQueue */
    private final Deque<Object> field_191792_h = new ArrayDeque<Object>();
}
