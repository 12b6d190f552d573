package com.veldemex.agenttesttoolkit.client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.toasts.GuiToast;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Takes the toasts that are shown and queued out of the toast overlay for a
 * while and puts them back afterwards.
 *
 * The overlay's fields are private, so they are found once by their SRG names
 * through ObfuscationReflectionHelper. When they cannot be found or read,
 * nothing is hidden.
 */
final class ToastHide {

    /**
     * SRG names, matched as they stand; they are looked up only through resolve().
     */
    private static final String VISIBLE = "field_191791_g";
    private static final String QUEUE = "field_191792_h";

    /** The fields are looked up once rather than on every call. */
    private static boolean resolved;
    /**
     * Both stay null after a failed lookup, and resolve() keeps returning false without looking
     * again.
     */
    private static Field visibleField;
    private static Field queueField;

    /**
     * The overlay's own array and deque, changed in place, plus copies of what they held. All four
     * are null whenever nothing is held.
     */
    private Object[] slots;
    private Object[] savedSlots;
    private Deque<Object> queue;
    private List<Object> savedQueue;

    /**
     * Clears the toasts shown and pending. Returns true when the overlay could
     * be read and its toasts were taken, false when nothing was done.
     */
    boolean hide(Minecraft mc) {
        // Whatever was taken before comes back first.
        restore();
        if (!resolve()) {
            return false;
        }
        GuiToast overlay = mc.func_193033_an();
        if (overlay == null) {
            return false;
        }
        try {
            Object array = visibleField.get(overlay);
            Object waiting = queueField.get(overlay);
            // A field of an unexpected type means nothing is taken and the overlay is left as it
            // was.
            if (!(array instanceof Object[]) || !(waiting instanceof Deque)) {
                return false;
            }
            // The element type is never read here; items are only moved out and back.
            Deque<Object> deque = (Deque<Object>) waiting;
            take((Object[]) array, deque);
            return true;
        } catch (IllegalAccessException | RuntimeException unreadable) {
            // Anything already taken goes back.
            restore();
            return false;
        }
    }

    /**
     * The toast array itself, or null when it cannot be read. An empty array
     * means there is no toast overlay, which is not the same as not knowing.
     */
    static Object[] visibleSlots(Minecraft mc) {
        if (!resolve()) {
            return null;
        }
        GuiToast overlay = mc.func_193033_an();
        if (overlay == null) {
            return new Object[0];
        }
        try {
            Object array = visibleField.get(overlay);
            return array instanceof Object[] ? (Object[]) array : null;
        } catch (IllegalAccessException | RuntimeException unreadable) {
            return null;
        }
    }

    /** Takes the shown toasts and the pending queue. */
    void take(Object[] visible, Deque<Object> waiting) {
        restore();
        slots = visible;
        // The clone is taken before the fill below, or the saved copy would hold only nulls.
        savedSlots = visible.clone();
        queue = waiting;
        // Likewise copied before the clear.
        savedQueue = new ArrayList<>(waiting);
        Arrays.fill(visible, null);
        waiting.clear();
    }

    /**
     * Puts the saved toasts back into their slots, and the saved queue ahead
     * of anything queued since.
     */
    void restore() {
        if (slots != null) {
            // Bounded by both lengths, so a slot array that changed size cannot index past either.
            for (int i = 0; i < slots.length && i < savedSlots.length; i++) {
                // Slots that were empty when taken are left as they are now.
                if (savedSlots[i] != null) {
                    slots[i] = savedSlots[i];
                }
            }
        }
        if (queue != null) {
            // addFirst reverses order, so walking backwards restores it.
            for (int i = savedQueue.size() - 1; i >= 0; i--) {
                queue.addFirst(savedQueue.get(i));
            }
        }
        // Cleared so a second restore puts nothing back twice.
        slots = null;
        savedSlots = null;
        queue = null;
        savedQueue = null;
    }

    /**
     * Synchronized because the fields are static and shared by every instance.
     */
    private static synchronized boolean resolve() {
        if (!resolved) {
            // Set before the lookup, so a failed lookup is not tried again on later calls.
            resolved = true;
            try {
                visibleField = ObfuscationReflectionHelper.findField(GuiToast.class, VISIBLE);
                queueField = ObfuscationReflectionHelper.findField(GuiToast.class, QUEUE);
            } catch (RuntimeException notFound) {
                visibleField = null;
                queueField = null;
            }
        }
        return visibleField != null && queueField != null;
    }
}
