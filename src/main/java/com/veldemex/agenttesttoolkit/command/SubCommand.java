package com.veldemex.agenttesttoolkit.command;

import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;

/**
 * Contract every {@code /devtool} subcommand implements. The {@code requiresPlayer}
 * flag lets the dispatcher reject console invocations of commands that only make sense
 * for an in-game player.
 */
public interface SubCommand {

    /** The lowercase subcommand name as typed by the user, without the leading slash. */
    String getName();

    /** One-line summary of the subcommand. */
    String getDescription();

    /** Usage line of the subcommand. */
    String getUsage();

    /** {@code true} if this subcommand only makes sense for an in-game player. */
    boolean requiresPlayer();

    /**
     * Executes the subcommand.
     *
     * @param server the running server
     * @param sender who invoked the command
     * @param args the arguments following the subcommand name
     * @throws CommandException on invalid input
     */
    void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException;

    /**
     * Optional tab-completion for this subcommand's arguments; default returns none.
     */
    default List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        // The shared empty list is immutable, so callers must copy it before adding entries.
        // Subcommands override this method to offer completions.
        return Collections.emptyList();
    }
}
