// Stand-in for Forge 1.12.2's FMLServerStartedEvent: fired by the launcher.
package net.minecraftforge.fml.common.event;

public class FMLServerStartedEvent {
}
