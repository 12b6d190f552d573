// Stand-in for Forge 1.12.2's InputEvent: posted after the game has read a key or mouse event into the key
// bindings, while no screen is open.
package net.minecraftforge.fml.common.gameevent;

import net.minecraftforge.fml.common.eventhandler.Event;

public class InputEvent extends Event {
    /** A mouse event was read. */
    public static class MouseInputEvent extends InputEvent {
    }

    /** A keyboard event was read. */
    public static class KeyInputEvent extends InputEvent {
    }
}
