// Stand-in for Forge 1.12.2's FMLServerStoppedEvent: fired by the launcher.
package net.minecraftforge.fml.common.event;

public class FMLServerStoppedEvent {
}
