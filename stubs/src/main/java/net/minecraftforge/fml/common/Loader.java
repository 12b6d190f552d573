// Stand-in for Forge 1.12.2's Loader: the list of loaded mods, which the launcher fills.
package net.minecraftforge.fml.common;

import java.util.ArrayList;
import java.util.List;

public class Loader {
    private static final Loader INSTANCE = new Loader();

    private final List<ModContainer> mods = new ArrayList<ModContainer>();

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modId) {
        return INSTANCE.getIndexedModList().containsKey(modId);
    }

    public List<ModContainer> getModList() {
        // The live list is returned, so callers can change it; Forge returns an unchangeable copy.
        return mods;
    }

    public java.util.Map<String, ModContainer> getIndexedModList() {
        java.util.Map<String, ModContainer> index = new java.util.LinkedHashMap<String, ModContainer>();
        for (ModContainer mod : mods) {
            index.put(mod.getModId(), mod);
        }
        return index;
    }

    public void addMod(ModContainer mod) {
        mods.add(mod);
    }
}
