// Stand-in for Forge 1.12.2's KeyBindingMap: the key bindings by key code.
package net.minecraftforge.client.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.settings.KeyBinding;

public class KeyBindingMap {
    private final Map<Integer, List<KeyBinding>> map = new HashMap<Integer, List<KeyBinding>>();

    /** The binding on the key whose conflict context is active now, or null. */
    public KeyBinding lookupActive(int keyCode) {
        // Modifier keys are ignored; Forge's map first looks among bindings needing the held
        // modifier.
        for (KeyBinding binding : lookupAll(keyCode)) {
            if (binding.getKeyConflictContext().isActive()) {
                return binding;
            }
        }
        return null;
    }

    /** Every binding on the key. */
    public List<KeyBinding> lookupAll(int keyCode) {
        List<KeyBinding> bindings = map.get(keyCode);
        return bindings == null ? new ArrayList<KeyBinding>() : new ArrayList<KeyBinding>(bindings);
    }

    public void addKey(int keyCode, KeyBinding binding) {
        List<KeyBinding> bindings = map.get(keyCode);
        if (bindings == null) {
            bindings = new ArrayList<KeyBinding>();
            map.put(keyCode, bindings);
        }
        bindings.add(binding);
    }

    public void clearMap() {
        map.clear();
    }
}
