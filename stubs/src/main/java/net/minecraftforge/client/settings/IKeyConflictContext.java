// Stand-in for Forge 1.12.2's IKeyConflictContext: when a key binding counts.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    /**
     * Forge's interface also has conflicts(other), absent here.
     */
    boolean isActive();
}
