// Stand-in for Minecraft 1.12.2's GuiListExtended: a scrolling list whose rows are entries of their own.
package net.minecraft.client.gui;

/**
 * Entries declare none of Minecraft's methods here.
 */
public abstract class GuiListExtended extends GuiSlot {
    /** One row of the list. */
    public interface IGuiListEntry {
    }
}
