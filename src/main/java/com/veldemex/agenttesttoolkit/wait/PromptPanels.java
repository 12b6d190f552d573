package com.veldemex.agenttesttoolkit.wait;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The panels this toolkit showed to each viewer, so they can be hidden
 * again. Only a panel recorded here may be hidden.
 */
public final class PromptPanels {

    /** Sends one hide. */
    public interface Hider {
        void hide(UUID viewer, String panel);
    }

    /** Viewer -> the panel id this toolkit showed them. */
    private static final Map<UUID, String> SHOWN = new HashMap<UUID, String>();

    private static volatile Hider hider;

    private PromptPanels() {
    }

    public static void setHider(Hider sender) {
        hider = sender;
    }

    /** Records that {@code panel} was shown to {@code viewer}. */
    public static synchronized void shown(UUID viewer, String panel) {
        if (viewer != null && panel != null) {
            SHOWN.put(viewer, panel);
        }
    }

    /** The panel this toolkit last showed {@code viewer}, if still recorded. */
    public static synchronized String current(UUID viewer) {
        return viewer == null ? null : SHOWN.get(viewer);
    }

    /**
     * Hide {@code panel} for {@code viewer}, if it is the one recorded for
     * them. The send runs outside the lock.
     */
    public static boolean hide(UUID viewer, String panel) {
        synchronized (PromptPanels.class) {
            if (viewer == null || panel == null || !panel.equals(SHOWN.get(viewer))) {
                return false;
            }
            // The record is removed under the lock before sending. Concurrent hides of one panel
            // send once.
            SHOWN.remove(viewer);
        }
        send(viewer, panel);
        return true;
    }

    /** Hide every recorded panel; returns how many were hidden. */
    public static int hideAll() {
        Map<UUID, String> taken;
        synchronized (PromptPanels.class) {
            // The map is copied and cleared under the lock, so the Hider is never called while
            // holding it.
            taken = new HashMap<UUID, String>(SHOWN);
            SHOWN.clear();
        }
        for (Map.Entry<UUID, String> panel : taken.entrySet()) {
            send(panel.getKey(), panel.getValue());
        }
        return taken.size();
    }

    /** Forgets this viewer's panel without hiding it. */
    public static synchronized void forget(UUID viewer) {
        if (viewer != null) {
            SHOWN.remove(viewer);
        }
    }

    /** Forgets every panel without hiding any. */
    public static synchronized void forgetAll() {
        // Nothing is sent. The panels stay as they are for each viewer.
        SHOWN.clear();
    }

    private static void send(UUID viewer, String panel) {
        // With no hider set, the hide is dropped, but the record is already gone.
        Hider current = hider;
        if (current != null) {
            current.hide(viewer, panel);
        }
    }
}
