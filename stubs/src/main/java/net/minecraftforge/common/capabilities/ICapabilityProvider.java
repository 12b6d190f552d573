// Stand-in for Forge 1.12.2's ICapabilityProvider: what an item stack asks for its capabilities.
package net.minecraftforge.common.capabilities;

import net.minecraft.util.EnumFacing;

/**
 * Forge's interface also has hasCapability, absent here.
 */
public interface ICapabilityProvider {

    /** The part this provider has for the capability, or null when it has none. */
    <T> T getCapability(Capability<T> capability, EnumFacing facing);
}
