// Stand-in for Minecraft 1.12.2's ClickType: how a slot of a container is clicked.
package net.minecraft.inventory;

/**
 * This stub lacks the game's CLONE, QUICK_CRAFT and PICKUP_ALL.
 */
public enum ClickType {
    /** Picks up or puts down the stack under the pointer (left: all, right: half or one). */
    PICKUP,
    /** Shift-click: moves the stack to the other part of the container. */
    QUICK_MOVE,
    /** A hotbar number key over a slot: swaps the slot with that hotbar slot. */
    SWAP,
    /** Throws the stack out of the slot. */
    THROW
}
