// Stand-in for Minecraft 1.12.2's NBTException: only the members this mod calls.
package net.minecraft.nbt;

public class NBTException extends Exception {
    public NBTException(String message, String json, int cursor) {
        super(message + " at " + cursor + ": " + json);
    }
}
