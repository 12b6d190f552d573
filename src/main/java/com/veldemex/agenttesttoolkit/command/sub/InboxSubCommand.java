/*
 * Handles the inbox subcommand by sending its first argument to close or status through InboxGate,
 * or to a guarded open. Opening needs the sender itself to be a server player and no bundle to be
 * running. It then asks InboxGate to open with the config's enabled flag. Only a result that is
 * neither a refusal nor an existing opening goes on to create the inbox directory, refuse requests
 * already there and write a status file.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inbox.InboxFiles;
import com.veldemex.agenttesttoolkit.inbox.InboxGate;
import com.veldemex.agenttesttoolkit.inbox.InboxPoller;
import com.veldemex.agenttesttoolkit.inbox.InboxStatus;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.state.InboxOpening;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /devtool inbox open|close|status}.
 *
 * <p>{@code open} is accepted only from a player typing the command, never from a running bundle;
 * a bundle's attempt is recorded as a refusal. {@code close} closes the inbox, and {@code status}
 * (also the default with no action) reports who it is open for.
 */
public final class InboxSubCommand implements SubCommand {

    /**
     * Used only for tab completion; execute compares the same words as literals, so a new action
     * has to be added in both places.
     */
    private static final List<String> ACTIONS = Arrays.asList("open", "close", "status");

    @Override
    public String getName() {
        return "inbox";
    }

    @Override
    public String getDescription() {
        return "Open, close or report the command inbox the agent writes requests into";
    }

    @Override
    public String getUsage() {
        return "inbox <open|close|status>";
    }

    @Override
    public boolean requiresPlayer() {
        // False so that the console and other senders can close the inbox or ask its status; open
        // runs its own player check.
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // No argument means status. Lowercasing with Locale.ROOT lets "OPEN" match "open" whatever
        // the server's default locale is.
        String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        if ("open".equals(action)) {
            open(server, sender);
            return;
        }
        if ("close".equals(action)) {
            // The boolean from InboxGate.close tells whether an opening existed, which picks
            // between the two replies.
            if (InboxGate.close("closed", RecordContext.snapshot(sender))) {
                Replies.send(sender, "[DevToolkit] Inbox closed.");
            } else {
                Replies.send(sender, "[DevToolkit] Inbox was not open.");
            }
            return;
        }
        if ("status".equals(action)) {
            InboxOpening opening = InboxGate.current();
            // A null opening means closed; a suspended opening still names its operator and adds
            // the reconnect note.
            Replies.send(sender, opening == null
                    ? "[DevToolkit] Inbox closed."
                    : "[DevToolkit] Inbox open for " + opening.getOperatorName()
                    + (opening.isSuspended() ? ", suspended until they are back from a reconnect." : "."));
            return;
        }
        throw new WrongUsageException("/devtool " + getUsage());
    }

    private void open(MinecraftServer server, ICommandSender sender) throws CommandException {
        EntityPlayerMP player = Senders.asServerPlayer(sender);
        // The instanceof test rejects any sender that is not itself a server player, even when
        // Senders resolves a player from it.
        if (player == null || !(sender instanceof net.minecraft.entity.player.EntityPlayerMP)) {
            throw new CommandException("[DevToolkit] The inbox is opened by a player, in chat.");
        }

        // A command issued while a bundle is executing did not come from the player's own chat.
        if (Bundles.scheduler().getCurrentExecution() != null) {
            // The attempt is recorded with the resolved player and the reason "fromBundle" before
            // the command fails, so it leaves a trace.
            InboxGate.recordRefusal(RecordContext.snapshot(sender),
                    player.func_110124_au(), player.func_70005_c_(), "fromBundle");
            throw new CommandException(
                    "[DevToolkit] The inbox is opened by typing the command in chat, never from a bundle.");
        }

        // Reached only after both checks above, so a running bundle never gets here. The config
        // flag is passed in, leaving InboxGate to return DISABLED.
        InboxGate.OpenResult result = InboxGate.open(
                ToolkitConfigLoader.get().isInboxEnabled(),
                player.func_110124_au(), player.func_70005_c_(), RecordContext.snapshot(sender));
        switch (result) {
            case DISABLED:
                throw new CommandException(
                        "[DevToolkit] The inbox is disabled. In config/devtool/devtool.cfg set "
                                + "B:enabled=true under inbox, then reload.");
            case OPEN_FOR_ANOTHER:
                throw new CommandException("[DevToolkit] The inbox is already open for "
                        + InboxGate.current().getOperatorName() + ".");
            case ALREADY_OPEN:
                Replies.send(sender, "[DevToolkit] Inbox already open for you.");
                return;
            // Any other result falls through to the setup below.
            default:
                break;
        }

        // The directory is created first so that the leftover scan and the status write below have
        // a directory to use.
        InboxFiles files = new InboxFiles(InboxPoller.directory());
        files.ensureDirectory();
        // Requests already waiting in the directory were written before opening: refuse them.
        int leftovers = InboxPoller.refuseLeftovers(files, RecordContext.snapshot(sender));
        // Written after leftovers are refused, with the new opening as current; a null server
        // passes null instead of failing.
        InboxStatus.write(files.getDirectory(), InboxGate.current(),
                server == null ? null : server.func_71270_I());

        if (leftovers > 0) {
            Replies.send(sender, "[DevToolkit] " + leftovers
                    + " request(s) written before opening were refused, not run.");
        }
        Replies.send(sender, "[DevToolkit] Inbox open. Requests run as " + player.func_70005_c_()
                + " until you close it, leave, or the game restarts.");
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        // Only the first argument is completed from ACTIONS; later positions get an empty list.
        return args.length <= 1 ? CommandBase.func_175762_a(args, ACTIONS) : Collections.<String>emptyList();
    }
}
