// Stand-in for Minecraft 1.12.2's Packet: a message from the server to a client.
package net.minecraft.network;

public interface Packet<T> {
}
