/*
 * Runs one typed command line as a sender and turns the result into a CommandOutcome. The first
 * word decides the path. A line for DevToolCommand is run directly with the original sender, and
 * its failure is caught, sent to the sender in red and judged. Any other line goes through the
 * game's command manager behind an ObservingSender, whose last translation key names the failure.
 * Both paths end in judge, which applies the built-in tolerance first and then the caller's
 * declared keys.
 */
package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.bundle.CommandOutcome;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;

/**
 * Runs one command line, written as typed without the slash, as a given sender, and says how it went.
 *
 * <p>A {@code devtool}/{@code att} line is handed to {@link DevToolCommand} with the sender itself, so
 * subcommands that act on the sender's own client still see the player; its failure is shown to the sender in
 * red, as the game's command manager would. Any other line goes through the game's command manager behind an
 * {@link ObservingSender}, whose last translation key names the failure. A failure is then tolerated when
 * {@link BuiltInTolerance} tolerates it, or when its key is one of the keys the caller declared.
 */
public final class CommandRunner {

    private final MinecraftServer server;

    public CommandRunner(MinecraftServer server) {
        this.server = server;
    }

    /** Runs {@code line} as {@code player}, tolerating only the built-in failures. */
    public CommandOutcome run(EntityPlayerMP player, String line) {
        return run(player, line, Collections.<String>emptyList());
    }

    /** Runs {@code line} as {@code sender}; a failure with a key in {@code tolerated} is tolerated too. */
    public CommandOutcome run(ICommandSender sender, String line, Collection<String> tolerated) {
        // Trimming first keeps leading spaces from turning into an empty command name.
        String trimmed = line.trim();
        // Split as the game's command manager splits a line: on single spaces.
        String[] words = trimmed.split(" ");
        String name = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Only a command that is a DevToolCommand takes the direct path; anything else, including
        // an unknown name, falls through to the manager.
        ICommand command = server.func_71187_D().func_71555_a().get(name);
        if (command instanceof DevToolCommand) {
            return runOwn(command, sender, name, args, tolerated);
        }
        ObservingSender observing = new ObservingSender(sender);
        // The manager answers how many times the command succeeded; 0 means it failed, and its red
        // message was the last translated one the sender got.
        if (server.func_71187_D().func_71556_a(observing, trimmed) > 0) {
            return CommandOutcome.success();
        }
        String key = observing.getLastTranslationKey();
        // When no translated message was seen, the key stays null and the detail falls back to a
        // fixed text. Such a failure can then only be tolerated through BuiltInTolerance.
        return judge(name, args, key, key == null ? "the command failed" : key, tolerated);
    }

    private CommandOutcome runOwn(ICommand command, ICommandSender sender, String name, String[] args,
            Collection<String> tolerated) {
        String key;
        Object[] arguments;
        String cause = null;
        try {
            // The manager is bypassed on this path, so the permission check is repeated here. A
            // refusal becomes the generic permission key and is judged like any other failure.
            if (!command.func_184882_a(server, sender)) {
                throw new CommandException("commands.generic.permission");
            }
            command.func_184881_a(server, sender, args);
            return CommandOutcome.success();
        } catch (CommandException failure) {
            key = failure.getMessage();
            arguments = failure.func_74844_a();
        } catch (RuntimeException broken) {
            ToolkitLog.error("Command threw", name + " " + String.join(" ", args) + ": " + broken);
            key = "commands.generic.exception";
            arguments = new Object[0];
            cause = broken.toString();
        }
        // The message is built, coloured and sent before judging, so the sender sees even a
        // failure that turns out to be tolerated. Its text then becomes the outcome's detail.
        TextComponentTranslation message = new TextComponentTranslation(key, arguments);
        message.func_150256_b().func_150238_a(TextFormatting.RED);
        sender.func_145747_a(message);
        String detail = message.func_150260_c();
        return judge(name, args, key, cause == null ? detail : detail + ": " + cause, tolerated);
    }

    private static CommandOutcome judge(String name, String[] args, String key, String detail,
            Collection<String> tolerated) {
        // Built-in tolerance is checked first, so a failure that is both built in and declared is
        // reported as built in.
        if (BuiltInTolerance.tolerates(name, args, key)) {
            return CommandOutcome.tolerated(true, key, detail);
        }
        // A null list counts as empty here, so a caller may pass null.
        if (key != null && tolerated != null && tolerated.contains(key)) {
            return CommandOutcome.tolerated(false, key, detail);
        }
        return CommandOutcome.failure(key, detail);
    }
}
