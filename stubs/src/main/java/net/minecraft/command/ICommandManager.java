// Stand-in for Minecraft 1.12.2's ICommandManager: only the members this mod calls.
package net.minecraft.command;

import java.util.List;
import java.util.Map;

import net.minecraft.util.math.BlockPos;

public interface ICommandManager {
    /** executeCommand: runs a line, returns how many times it succeeded. */
    int func_71556_a(ICommandSender sender, String rawCommand);

    /** getTabCompletions */
    List<String> func_180524_a(ICommandSender sender, String input, BlockPos pos);

    /** getCommands */
    Map<String, ICommand> func_71555_a();
}
