package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.inbox.HideSet;

/**
 * Per-screenshot hiding of chat, the hud and toasts while a capture is
 * armed, along with the hideGui value to put back afterwards.
 */
final class FrameHide {

    private boolean armed;
    private boolean chat;
    private boolean hud;
    private boolean toasts;
    private boolean savedHideGui;

    /**
     * Resolves the set, remembers the current hideGui, and says whether
     * hideGui should be on for the capture.
     */
    boolean arm(String hide, boolean hideGuiNow) {
        chat = HideSet.has(hide, "chat");
        hud = HideSet.has(hide, "hud");
        toasts = HideSet.has(hide, "toasts");
        // Nothing is armed when the set names none of chat, hud or toasts.
        armed = chat || hud || toasts;
        savedHideGui = hideGuiNow;
        // Hiding only chat or toasts never turns hideGui on, and a hideGui that is already on
        // stays on.
        return hud || hideGuiNow;
    }

    /** Whether the chat drawing events should be cancelled this frame. */
    boolean cancelsChat() {
        // Hiding the hud hides chat too.
        return armed && (chat || hud);
    }

    /** Whether toasts are hidden this frame. */
    boolean hidesToasts() {
        return armed && toasts;
    }

    boolean isArmed() {
        return armed;
    }

    /**
     * Returns what to put back in hideGui: the value saved when arming if the
     * hud was hidden, otherwise the value it holds now.
     */
    boolean disarm(boolean hideGuiNow) {
        // Only a hideGui forced on by the hud is reverted; otherwise any change made during the
        // capture is kept.
        boolean restore = hud ? savedHideGui : hideGuiNow;
        armed = false;
        chat = hud = toasts = false;
        return restore;
    }
}
