// Stand-in for Minecraft 1.12.2's RConConsoleSource: only the members this mod calls (none: the mod only tests for it).
package net.minecraft.network.rcon;

import net.minecraft.command.ICommandSender;

/**
 * Concrete in the game, abstract here.
 */
public abstract class RConConsoleSource implements ICommandSender {
}
