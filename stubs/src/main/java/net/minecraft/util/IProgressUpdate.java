// Stand-in for Minecraft 1.12.2's IProgressUpdate: a save's progress callback.
package net.minecraft.util;

public interface IProgressUpdate {
    /** displaySavingString */
    void func_73720_a(String message);
}
