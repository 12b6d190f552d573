// Stand-in for Minecraft 1.12.2's GuiSlot: a scrolling list drawn inside a screen (none of the stand-in's screens
// has one).
package net.minecraft.client.gui;

/**
 * Has no members, unlike Minecraft's list.
 */
public abstract class GuiSlot {
}
