package com.veldemex.agenttesttoolkit.client.screen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Slot;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Drives an open client screen directly: clicks, keys and hovered slots.
 *
 * <p>The screen's own handlers are called by reflection, resolved once through their srg names.
 * A handler that cannot be found makes the calls that need it fail with "noHandler".
 */
public final class ScreenClicker {

    // Srg names of the GuiScreen handlers.
    private static final String MOUSE_CLICKED = "func_73864_a";
    private static final String MOUSE_RELEASED = "func_146286_b";
    private static final String KEY_TYPED = "func_73869_a";

    /** Srg name of GuiContainer's hovered slot field. */
    private static final String HOVERED_SLOT = "field_147006_u";

    /** Srg name of GuiScreen's current mouse button field. */
    private static final String EVENT_BUTTON = "field_146287_f";

    public static final String DETAIL_EVENT_BUTTON_KEPT = "eventButtonKept";

    public static final int LEFT = 0;

    public static final int RIGHT = 1;

    public static final int KEY_ESCAPE = 1;

    /**
     * Set once and never reset, so a lookup that failed is not retried for the life of the class.
     */
    private static boolean resolved;
    private static Method mouseClicked;
    private static Method mouseReleased;
    private static Method keyTyped;
    private static Field hoveredSlot;
    private static Field eventButton;
    private static String failure;

    private ScreenClicker() {
    }

    /** Whether the click and key handlers were found on this MC build. */
    public static synchronized boolean available() {
        resolve();
        return mouseClicked != null && mouseReleased != null && keyTyped != null;
    }

    /** The reason the handlers could not be found, or null when {@link #available()} is true. */
    public static synchronized String failure() {
        resolve();
        return failure;
    }

    /** Presses and releases at (mouseX, mouseY). */
    public static void click(GuiScreen screen, int mouseX, int mouseY, int button) throws Exception {
        // Called only to make sure the handlers are resolved. A missing handler surfaces as
        // "noHandler" from invoke.
        available();
        invoke(mouseClicked, screen, mouseX, mouseY, button);
        // Press and release use the same point and button, so the screen sees one complete click.
        invoke(mouseReleased, screen, mouseX, mouseY, button);
    }

    /**
     * Releases a button and then clears the screen's current-button field, which the release
     * leaves set. The field is written only once the release has gone through. Returns whether the
     * field was cleared.
     */
    public static boolean release(GuiScreen screen, int mouseX, int mouseY, int button) throws Exception {
        available();
        invoke(mouseReleased, screen, mouseX, mouseY, button);
        Field field = eventButtonField();
        // Reports false when the field is unavailable. The release itself has still been
        // delivered.
        if (field == null) return false;
        field.setInt(screen, -1);
        return true;
    }

    /** GuiScreen's current-button field, or null when it could not be reached on this MC build. */
    private static synchronized Field eventButtonField() {
        resolve();
        return eventButton;
    }

    /** Feeds one character and key code to the screen's keyTyped handler. */
    public static void type(GuiScreen screen, char character, int keyCode) throws Exception {
        available();
        invoke(keyTyped, screen, character, keyCode);
    }

    /** Points GuiContainer's hovered slot field at the given slot. */
    public static void hover(GuiContainer screen, Slot slot) throws IllegalAccessException {
        // canHover also resolves the fields, so hoveredSlot is non-null past this point.
        if (!canHover()) throw new IllegalStateException("noHoveredSlot");
        hoveredSlot.set(screen, slot);
    }

    private static void invoke(Method method, GuiScreen screen, Object... args) throws Exception {
        if (method == null) throw new IllegalStateException("noHandler");
        try {
            method.invoke(screen, args);
        } catch (InvocationTargetException thrown) {
            // The handler's own exception is rethrown unwrapped. Only a cause that is neither an
            // Exception nor an Error leaves the wrapper in place.
            Throwable cause = thrown.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw thrown;
        }
    }

    private static void resolve() {
        if (resolved) return;
        // Marked before the lookups so that a lookup that throws is not repeated.
        resolved = true;

        try {
            // All three handlers share one try. If any lookup fails, all three are cleared, so
            // available() is all or nothing.
            mouseClicked = ObfuscationReflectionHelper.findMethod(GuiScreen.class, MOUSE_CLICKED,
                    void.class, int.class, int.class, int.class);
            mouseReleased = ObfuscationReflectionHelper.findMethod(GuiScreen.class, MOUSE_RELEASED,
                    void.class, int.class, int.class, int.class);
            keyTyped = ObfuscationReflectionHelper.findMethod(GuiScreen.class, KEY_TYPED,
                    void.class, char.class, int.class);
        } catch (RuntimeException notFound) {
            mouseClicked = null;
            mouseReleased = null;
            keyTyped = null;
            // Only the exception's simple class name is kept. It stays null when the handlers were
            // found.
            failure = notFound.getClass().getSimpleName();
        }

        try {
            // The hovered slot is looked up on its own, so hover can work even when the click
            // handlers are missing.
            hoveredSlot = ObfuscationReflectionHelper.findField(GuiContainer.class, HOVERED_SLOT);
        } catch (RuntimeException notFound) {
            hoveredSlot = null;
        }

        try {
            eventButton = ObfuscationReflectionHelper.findField(GuiScreen.class, EVENT_BUTTON);
            // setInt in release needs an int field, so a field of any other type counts as
            // unavailable.
            if (eventButton.getType() != int.class) eventButton = null;
        } catch (RuntimeException notFound) {
            eventButton = null;
        }
    }

    public static synchronized boolean canHover() {
        resolve();
        return hoveredSlot != null;
    }
}
