// Stand-in for Forge 1.12.2's GuiScrollingList: a list of equal rows between a top and a bottom edge, scrolled
// by a distance, with one row selected.
package net.minecraftforge.fml.client;

/**
 * Forge's class is abstract and draws its rows; this stub draws nothing.
 */
public class GuiScrollingList {
    protected final int top;
    protected final int bottom;
    protected final int slotHeight;
    private float scrollDistance;
    /** The row selected, -1 when none is. */
    private int selectedIndex = -1;

    public GuiScrollingList(int top, int bottom, int slotHeight) {
        this.top = top;
        this.bottom = bottom;
        this.slotHeight = slotHeight;
    }

    /** Selects a row. */
    public void select(int index) {
        selectedIndex = index;
    }
}
