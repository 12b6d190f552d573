// Stand-in for Forge 1.12.2's ModMetadata: only the members this mod calls.
package net.minecraftforge.fml.common;

public class ModMetadata {
    /** The mod this one belongs to, or null for a mod of its own. */
    public ModContainer parentMod;
}
