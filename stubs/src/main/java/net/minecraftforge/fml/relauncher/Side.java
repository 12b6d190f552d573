// Stand-in for Forge 1.12.2's Side: only the members this mod calls.
package net.minecraftforge.fml.relauncher;

public enum Side {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
