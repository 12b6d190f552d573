// Stand-in for Forge 1.12.2's Capability: a named key under which a provider hands out one of its parts.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    /** Hands out an instance as this capability's type. */
    @SuppressWarnings("unchecked")
    public <R> R cast(T instance) {
        return (R) instance;
    }

    @Override
    public String toString() {
        return name;
    }
}
