// Stand-in for Minecraft 1.12.2's CommandBlockBaseLogic: only the members this mod calls.
package net.minecraft.tileentity;

import net.minecraft.command.ICommandSender;

public abstract class CommandBlockBaseLogic implements ICommandSender {
    private boolean trackOutput = true;

    /** shouldTrackOutput */
    public boolean func_175571_m() {
        return trackOutput;
    }
}
