package com.veldemex.agenttesttoolkit.client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyBindingMap;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Reading the client's key bindings: entries built from each binding's
 * getters, and the private press time and binding map read by reflection.
 */
final class KeyBindings {

    // SRG names of the private KeyBinding fields read by reflection
    private static final String PRESS_TIME = "field_151474_i";
    /**
     * The static map Forge keeps from key codes to bindings.
     */
    private static final String HASH = "field_74514_b";

    /**
     * Set before the first attempt, so a field that is not found is looked for only once.
     */
    private static boolean resolved;
    private static Field pressTime;

    // The Forge binding map, resolved once
    private static boolean lookupResolved;
    private static KeyBindingMap lookup;

    private KeyBindings() {
    }

    /**
     * Entries keep the array's order, so an index found in them addresses the same array.
     */
    static List<KeyLookup.Entry> entries(KeyBinding[] keyBindings) {
        List<KeyLookup.Entry> entries = new ArrayList<>(keyBindings.length);
        for (KeyBinding keyBinding : keyBindings) {
            entries.add(new KeyLookup.Entry(keyBinding.func_151464_g(), keyBinding.func_151466_e(),
                    keyBinding.func_151463_i(), KeyBindings.displayName(keyBinding),
                    KeyBindings.modifier(keyBinding), KeyBindings.context(keyBinding)));
        }
        return entries;
    }

    // The constant's name, independent of the client language
    static String modifier(KeyBinding keyBinding) {
        return keyBinding.getKeyModifier().name();
    }

    // Vanilla and Forge implement the interface with enums; a mod may not, and
    // then its class simple name is used.
    static String context(KeyBinding keyBinding) {
        IKeyConflictContext context = keyBinding.getKeyConflictContext();
        if (context instanceof Enum) {
            return ((Enum<?>) context).name();
        }
        // A missing context is recorded as "none".
        return context == null ? "none" : context.getClass().getSimpleName();
    }

    private static String displayName(KeyBinding keyBinding) {
        // getDisplayName can fail; the key code is the fallback
        try {
            return keyBinding.getDisplayName();
        } catch (RuntimeException unnamed) {
            return String.valueOf(keyBinding.func_151463_i());
        }
    }

    /**
     * Presses the key through KeyBinding.onTick and checks, from the press
     * counts before and after, which binding on the same key code took it.
     *
     * @return The name of another binding that was counted while the pressed one
     * was not, or "none" when no other was; null when the pressed one was counted
     * or its count could not be read.
     */
    static String countPress(KeyBinding[] keyBindings, KeyBinding pressed) {
        int keyCode = pressed.func_151463_i();
        List<KeyBinding> bindings = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int pressedIndex = 0;
        // Collects every binding on the pressed key's code, since one press of that code may be
        // counted by any of them.
        for (KeyBinding keyBinding : keyBindings) {
            if (keyBinding.func_151463_i() == keyCode) {
                if (keyBinding == pressed) {
                    pressedIndex = bindings.size();
                }
                bindings.add(keyBinding);
                names.add(keyBinding.func_151464_g());
            }
        }
        // The pressed binding is compared even when it is not in the list
        if (!bindings.contains(pressed)) {
            pressedIndex = bindings.size();
            bindings.add(pressed);
            names.add(pressed.func_151464_g());
        }
        // Counts are read immediately before and after the single press, so any rise comes from
        // that press.
        int[] before = KeyBindings.counts(bindings);
        KeyBinding.func_74507_a(keyCode);
        return KeyLookup.countedElsewhere(names, before, KeyBindings.counts(bindings), pressedIndex);
    }

    /**
     * The binding the Forge map would activate for this key, read before a press.
     *
     * @return The active binding's name when it is not the given one, or "none"
     * when there is no active binding; null when it is the given one or the map
     * cannot be read.
     */
    static String countedOnBeforePress(KeyBinding keyBinding) {
        KeyBindingMap lookup = KeyBindings.lookup();
        if (lookup == null) {
            // Without the map the active binding is unknown, and that gives null.
            return KeyLookup.countedOnActive(false, false, null);
        }
        KeyBinding active;
        boolean isItself;
        try {
            active = lookup.lookupActive(keyBinding.func_151463_i());
            // Identity, not name, decides whether the active binding is the given one.
            isItself = active == keyBinding;
        } catch (RuntimeException lookupFailure) {
            return KeyLookup.countedOnActive(false, false, null);
        }
        return KeyLookup.countedOnActive(true, isItself, active == null ? null : active.func_151464_g());
    }

    /**
     * Synchronized so the map is resolved by one thread only.
     */
    private static synchronized KeyBindingMap lookup() {
        if (!KeyBindings.lookupResolved) {
            // Marked resolved first, so a failed lookup is tried once and stays null for good.
            KeyBindings.lookupResolved = true;
            try {
                Field field = ObfuscationReflectionHelper.findField(KeyBinding.class, KeyBindings.HASH);
                // A static field, so it is read without an instance. Anything other than a
                // KeyBindingMap counts as unreadable.
                Object value = field.get(null);
                KeyBindings.lookup = value instanceof KeyBindingMap ? (KeyBindingMap) value : null;
            } catch (IllegalAccessException | RuntimeException notFound) {
                KeyBindings.lookup = null;
            }
        }
        return KeyBindings.lookup;
    }

    private static int[] counts(List<KeyBinding> bindings) {
        int[] counts = new int[bindings.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = KeyBindings.pressCount(bindings.get(i));
        }
        return counts;
    }

    /**
     * The binding's private pressTime, read by reflection; the field is resolved once.
     *
     * @return The press time, or -1 when the field cannot be read.
     */
    static synchronized int pressCount(KeyBinding keyBinding) {
        if (!KeyBindings.resolved) {
            // Likewise set first: a missing field is looked for once, and every later count is -1.
            KeyBindings.resolved = true;
            try {
                KeyBindings.pressTime = ObfuscationReflectionHelper.findField(KeyBinding.class, KeyBindings.PRESS_TIME);
            } catch (RuntimeException notFound) {
                KeyBindings.pressTime = null;
            }
        }
        if (KeyBindings.pressTime == null) {
            // -1 is read as an unknown count by KeyLookup.countedElsewhere.
            return -1;
        }
        try {
            return KeyBindings.pressTime.getInt(keyBinding);
        } catch (IllegalAccessException | RuntimeException unreadable) {
            return -1;
        }
    }
}
