// Stand-in for Minecraft 1.12.2's ICommandListener: only the members this mod calls.
package net.minecraft.command;

public interface ICommandListener {
    /** notifyListener: a command's feedback to the sender and the operators. */
    void func_152372_a(ICommandSender sender, ICommand command, int flags, String translationKey, Object... args);
}
