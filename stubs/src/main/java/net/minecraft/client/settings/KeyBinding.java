// Stand-in for Minecraft 1.12.2's KeyBinding (with Forge's conflict context): a named action on a key code.
// The game sets a binding's held state and counts its presses from the keyboard events; isPressed takes one
// counted press.
package net.minecraft.client.settings;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyBindingMap;
import net.minecraftforge.client.settings.KeyModifier;

import org.lwjgl.input.Keyboard;

public class KeyBinding {
    /** Every binding, by description. */
    private static final Map<String, KeyBinding> ALL = new LinkedHashMap<String, KeyBinding>();
    /** HASH: the bindings by key code */
    private static final KeyBindingMap field_74514_b = new KeyBindingMap();

    private final String description;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private int keyCode;
    private boolean pressed;
    /** pressTime */
    private int field_151474_i;

    public KeyBinding(String description, IKeyConflictContext conflictContext, int keyCode, String category) {
        this.description = description;
        this.conflictContext = conflictContext;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(description, this);
        field_74514_b.addKey(keyCode, this);
    }

    /** setKeyBindState: every binding on the key is held or let go. */
    public static void func_74510_a(int keyCode, boolean pressed) {
        for (KeyBinding binding : field_74514_b.lookupAll(keyCode)) {
            binding.pressed = pressed;
        }
    }

    /** onTick: the key went down; the binding active on it counts a press. */
    public static void func_74507_a(int keyCode) {
        KeyBinding binding = field_74514_b.lookupActive(keyCode);
        if (binding != null) {
            binding.field_151474_i++;
        }
    }

    /** unPressAllKeys: every binding is let go (its counted presses stay). */
    public static void func_74506_a() {
        for (KeyBinding binding : ALL.values()) {
            binding.pressed = false;
        }
    }

    /** resetKeyBindingArrayAndHash: the key-code map rebuilt after codes changed. */
    public static void resetKeyBindingArrayAndHash() {
        field_74514_b.clearMap();
        for (KeyBinding binding : ALL.values()) {
            field_74514_b.addKey(binding.keyCode, binding);
        }
    }

    /** A new game's bindings replace those of a game started before in the same process. */
    public static void clearBindings() {
        ALL.clear();
        field_74514_b.clearMap();
    }

    /** isPressed: takes one counted press, if any. */
    public boolean func_151468_f() {
        if (field_151474_i == 0) {
            return false;
        }
        field_151474_i--;
        return true;
    }

    /** getKeyCode */
    public int func_151463_i() {
        return keyCode;
    }

    /** setKeyCode */
    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    /** getKeyDescription */
    public String func_151464_g() {
        return description;
    }

    /** getKeyCategory */
    public String func_151466_e() {
        return category;
    }

    /** Forge's getKeyModifier: the stand-in's bindings need no modifier key. */
    public KeyModifier getKeyModifier() {
        return KeyModifier.NONE;
    }

    /** Forge's getDisplayName: the key's name, or "Button n" for a mouse button (codes below 0). */
    public String getDisplayName() {
        return keyCode < 0 ? "Button " + (keyCode + 101) : Keyboard.getKeyName(keyCode);
    }

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }
}
