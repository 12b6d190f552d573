/*
 * Works out which player a client step acts on and which words remain for the step itself. Without
 * a leading "for", the sender must be a player and the step acts on their own client. With "for
 * <player>", the named player is found through ClientStepAccess and the sender is recorded as the
 * forwarder. That forwarder name then marks the target as forwarded in log records and in the
 * wording of messages.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ForwardedBy;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerNotFoundException;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

final class ClientStepTarget {

    static final String FOR = "for";
    static final String SERVER = "server";

    final EntityPlayerMP player;
    /**
     * Empty only when the step was not forwarded. resolve's forwarded path always stores a
     * non-empty name, because forwarderName falls back to "server".
     */
    final String forwardedBy;
    final String[] stepWords;

    private ClientStepTarget(EntityPlayerMP player, String forwardedBy, String[] stepWords) {
        this.player = player;
        this.forwardedBy = forwardedBy;
        this.stepWords = stepWords;
    }

    static ClientStepTarget resolve(MinecraftServer server, ICommandSender sender, String[] args,
                                    ClientStepAccess access) throws CommandException {
        String name = forwardedName(args);
        if (name == null) {
            return new ClientStepTarget(ownPlayer(sender), "", args);
        }
        String[] words = stepWords(args);
        // "for" needs a player name and at least one step word, so fewer than three words give the
        // usage error.
        if (words == null) {
            throw new WrongUsageException("/devtool client for <player> <step>");
        }
        EntityPlayerMP target;
        try {
            target = access.findPlayer(server, sender, name);
        } catch (PlayerNotFoundException notOnline) {
            ToolkitLog.error("Client step target is not online", name);
            throw new CommandException("devtool.client.noPlayer", name);
        }
        return new ClientStepTarget(target, forwarderName(sender), words);
    }

    /**
     * "for" matches in any letter case. A lone "for" gives an empty name, which resolve then
     * rejects because stepWords returns null.
     */
    static String forwardedName(String[] args) {
        if (args == null || args.length < 1
                || !FOR.equals(args[0].toLowerCase(Locale.ROOT))) {
            return null;
        }
        return args.length >= 2 ? args[1] : "";
    }

    static String[] stepWords(String[] args) {
        return args.length >= 3 ? Arrays.copyOfRange(args, 2, args.length) : null;
    }

    static String forwarderName(ICommandSender sender) {
        // A null sender, the server itself, or a name that ForwardedBy.fit leaves empty all give
        // "server".
        if (sender == null || sender instanceof MinecraftServer) {
            return SERVER;
        }
        String name = ForwardedBy.fit(sender.func_70005_c_());
        return name.isEmpty() ? SERVER : name;
    }

    private static EntityPlayerMP ownPlayer(ICommandSender sender) throws CommandException {
        if (!(sender instanceof EntityPlayerMP)) {
            ToolkitLog.error("Client step needs a player sender",
                    sender == null ? null : sender.func_70005_c_());
            throw new CommandException("[DevToolkit] client acts on your own client: run it as a"
                    + " player, not through /execute, or name a player with client for <player> <step>.");
        }
        return (EntityPlayerMP) sender;
    }

    boolean isForwarded() {
        return !forwardedBy.isEmpty();
    }

    void addTo(LogRecord record) {
        if (isForwarded()) {
            record.add("forwardedBy", forwardedBy);
        }
    }

    /**
     * Example: a step forwarded to p1 gives "p1's"; otherwise the result is "your".
     */
    String whose() {
        return isForwarded() ? player.func_70005_c_() + "'s" : "your";
    }
}
