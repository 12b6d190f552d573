// Stand-in for Minecraft 1.12.2's Packet: a message from one end of a connection to the other. A packet that
// acts on the game by itself does so in processPacket, called by the receiving end's handler.
package net.minecraft.network;

/**
 * These packets are never written to or read from bytes, unlike the game's.
 */
public interface Packet<T> {
    /** processPacket: what the packet does at the receiving end (nothing for the packets a handler reads itself). */
    default void func_148833_a(T handler) {
    }
}
