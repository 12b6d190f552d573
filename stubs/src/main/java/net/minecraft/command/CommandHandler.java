// Stand-in for Minecraft 1.12.2's CommandHandler: registers commands and runs lines with their
// permission checks, sending errors to the sender.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;

public abstract class CommandHandler implements ICommandManager {
    private final Map<String, ICommand> commandMap = new HashMap<String, ICommand>();

    protected abstract MinecraftServer func_184879_a();

    @Override
    public int func_71556_a(ICommandSender sender, String rawCommand) {
        String line = rawCommand.trim();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        String[] words = line.split(" ");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        ICommand command = commandMap.get(words[0]);
        if (command == null) {
            fail(sender, new TextComponentTranslation("commands.generic.notFound"));
            return 0;
        }
        if (!command.func_184882_a(func_184879_a(), sender)) {
            fail(sender, new TextComponentTranslation("commands.generic.permission"));
            return 0;
        }
        try {
            // Runs once for the sender and ignores isUsernameIndex, where the game runs the
            // command once for each entity that a selector argument matches.
            command.func_184881_a(func_184879_a(), sender, args);
            return 1;
        } catch (WrongUsageException e) {
            fail(sender, new TextComponentTranslation("commands.generic.usage",
                    new TextComponentTranslation(e.getMessage(), e.func_74844_a())));
        } catch (CommandException e) {
            fail(sender, new TextComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            fail(sender, new TextComponentTranslation("commands.generic.exception"));
            e.printStackTrace();
        }
        return 0;
    }

    private static void fail(ICommandSender sender, TextComponentTranslation message) {
        message.func_150256_b().func_150238_a(TextFormatting.RED);
        sender.func_145747_a(message);
    }

    /** registerCommand */
    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        for (String alias : command.func_71514_a()) {
            // An alias never replaces an existing key here, while the game lets it replace another
            // command's alias, though not a command's own name.
            if (!commandMap.containsKey(alias)) {
                commandMap.put(alias, command);
            }
        }
        return command;
    }

    @Override
    public List<String> func_180524_a(ICommandSender sender, String input, BlockPos pos) {
        String[] words = input.split(" ", -1);
        if (words.length == 1) {
            List<String> out = new ArrayList<String>();
            for (Map.Entry<String, ICommand> entry : commandMap.entrySet()) {
                if (entry.getKey().startsWith(words[0]) && entry.getValue().func_184882_a(func_184879_a(), sender)) {
                    out.add(entry.getKey());
                }
            }
            Collections.sort(out);
            return out;
        }
        ICommand command = commandMap.get(words[0]);
        if (command == null || !command.func_184882_a(func_184879_a(), sender)) {
            return Collections.emptyList();
        }
        return command.func_184883_a(func_184879_a(), sender, Arrays.copyOfRange(words, 1, words.length), pos);
    }

    @Override
    public Map<String, ICommand> func_71555_a() {
        return commandMap;
    }
}
