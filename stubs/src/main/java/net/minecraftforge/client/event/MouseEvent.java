// Stand-in for Forge 1.12.2's MouseEvent: one mouse event read in the game (no screen open), posted before the
// game acts on it; cancelling it keeps it from the key bindings.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class MouseEvent extends Event {
    private final int button;
    private final boolean buttonstate;

    /**
     * Forge's event also carries position, movement, wheel and time; this has none.
     */
    public MouseEvent(int button, boolean buttonstate) {
        this.button = button;
        this.buttonstate = buttonstate;
    }

    /** The button, -1 for a move or wheel event. */
    public int getButton() {
        return button;
    }

    public boolean isButtonstate() {
        return buttonstate;
    }
}
