/*
 * The root /devtool command, also reachable as /att, holding subcommands in an insertion-ordered
 * map that is filled once in the constructor and only read afterwards. Execution lower-cases the
 * first word, looks the subcommand up, and checks the player requirement. It then passes the
 * remaining words on. Tab completion offers the subcommand names for the first word and otherwise
 * defers to the named subcommand.
 */
package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.sub.AssertSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.AttributeSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.AwaitSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.BaublesSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.CheckpointSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.ClientSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.FindSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.FixtureSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.InboxSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.NbtSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.RunSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.SaveSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.ScenarioSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.ScreenshotSubCommand;
import com.veldemex.agenttesttoolkit.command.sub.SessionSubCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * The root {@code /devtool} command (alias {@code /att}): the first word names a {@link SubCommand},
 * which gets the remaining words.
 */
public class DevToolCommand extends CommandBase {

    /** The subcommands by name, in the order the usage reply lists them. */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<String, SubCommand>();

    /**
     * The registration order below is the order of the usage reply, the name list in the usage
     * string and the tab completions.
     */
    public DevToolCommand() {
        register(new SessionSubCommand());
        register(new SaveSubCommand());
        register(new BaublesSubCommand());
        register(new ClientSubCommand());
        register(new ScreenshotSubCommand());
        register(new FindSubCommand());
        register(new AssertSubCommand());
        register(new NbtSubCommand());
        register(AttributeSubCommand.attribute());
        register(AttributeSubCommand.modifier());
        register(new FixtureSubCommand());
        register(new RunSubCommand());
        register(new AwaitSubCommand());
        register(new CheckpointSubCommand());
        register(new ScenarioSubCommand());
        register(new InboxSubCommand());
    }

    private void register(SubCommand subCommand) {
        // Entries are keyed by getName(). Registering a second subcommand under the same name
        // would replace the first but keep the first one's position in the map.
        subCommands.put(subCommand.getName(), subCommand);
    }

    @Override
    public String func_71517_b() {
        return "devtool";
    }

    @Override
    public List<String> func_71514_a() {
        return Collections.singletonList("att");
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // For example, this yields "/devtool <session|save|baubles|...|inbox> ...", following
        // registration order.
        return "/devtool <" + String.join("|", subCommands.keySet()) + "> ...";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // Only the subcommand word is lower-cased, so "Run" finds "run", while the words after it
        // reach the subcommand unchanged.
        SubCommand subCommand = args.length == 0 ? null : subCommands.get(args[0].toLowerCase(Locale.ROOT));
        if (subCommand == null) {
            // A missing word is a request for help; an unknown one is also a failure.
            sendUsage(sender);
            if (args.length > 0) {
                // Usage is sent before the throw, so the sender sees the list followed by the
                // failure line.
                throw new CommandException("devtool.unknownSubcommand", args[0]);
            }
            return;
        }
        // The player check uses func_174793_f on the sender, the same call Senders falls back to
        // for senders that are not entities themselves.
        if (subCommand.requiresPlayer() && !(sender.func_174793_f() instanceof EntityPlayer)) {
            throw new CommandException("devtool.requiresPlayer", subCommand.getName());
        }
        // The subcommand never sees its own name; for example, "run smoke" hands it the single
        // word "smoke".
        subCommand.execute(server, sender, Arrays.copyOfRange(args, 1, args.length));
    }

    private void sendUsage(ICommandSender sender) {
        Replies.send(sender, "[DevToolkit] Usage: /devtool <subcommand> (alias /att)");
        for (SubCommand subCommand : subCommands.values()) {
            Replies.send(sender, "  " + subCommand.getUsage() + " - " + subCommand.getDescription());
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos targetPos) {
        // With zero or one word the subcommand names are completed; for example, "ru" offers
        // "run".
        if (args.length <= 1) {
            return func_175762_a(args, subCommands.keySet());
        }
        SubCommand subCommand = subCommands.get(args[0].toLowerCase(Locale.ROOT));
        if (subCommand == null) {
            return Collections.emptyList();
        }
        // The subcommand's list may be the shared immutable empty list, so it is copied.
        return new ArrayList<String>(subCommand.getTabCompletions(server, sender, Arrays.copyOfRange(args, 1, args.length)));
    }
}
