// Stand-in for Minecraft 1.12.2's ResourceLocation: only the members this mod calls.
package net.minecraft.util;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        // Lower-cases with the default locale, where the game uses Locale.ROOT, and an empty
        // namespace stays empty instead of becoming minecraft.
        this.namespace = (colon < 0 ? "minecraft" : location.substring(0, colon)).toLowerCase();
        this.path = (colon < 0 ? location : location.substring(colon + 1)).toLowerCase();
    }

    public ResourceLocation(String namespace, String path) {
        this(namespace + ":" + path);
    }

    /** getNamespace */
    public String func_110624_b() {
        return namespace;
    }

    /** getPath */
    public String func_110623_a() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
