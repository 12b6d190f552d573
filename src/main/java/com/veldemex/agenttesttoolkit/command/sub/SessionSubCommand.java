package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.session.SessionManager;

import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /devtool session start <name>}, {@code session operator <player>} and {@code session stop}:
 * the diagnostic session that stamps records and scopes fixtures, and the operator bound to it.
 */
public final class SessionSubCommand implements SubCommand {

    @Override
    public String getName() {
        return "session";
    }

    @Override
    public String getDescription() {
        return "Start or stop the diagnostic session, or bind its operator";
    }

    @Override
    public String getUsage() {
        return "session start <name> | session operator <player> | session stop";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        String verb = args.length == 0 ? "" : args[0];
        RecordContext.Snapshot context = RecordContext.snapshot(sender);
        if ("start".equals(verb) && args.length == 2) {
            boolean started = SessionManager.start(args[1], context);
            Replies.send(sender, "[DevToolkit] Session " + args[1] + (started ? " started." : " is already active."));
        } else if ("operator".equals(verb) && args.length == 2) {
            EntityPlayerMP player = CommandBase.func_184888_a(server, sender, args[1]);
            if (!SessionManager.bindOperator(player.func_110124_au(), player.func_70005_c_(), context)) {
                throw new CommandException("devtool.session.none");
            }
            Replies.send(sender, "[DevToolkit] Operator " + player.func_70005_c_() + " bound.");
        } else if ("stop".equals(verb) && args.length == 1) {
            boolean stopped = SessionManager.stop(context, "command");
            Replies.send(sender, stopped ? "[DevToolkit] Session stopped." : "[DevToolkit] No session to stop.");
        } else {
            throw new WrongUsageException(getUsage());
        }
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return CommandBase.func_71530_a(args, "start", "operator", "stop");
        }
        if (args.length == 2 && "operator".equals(args[0])) {
            return CommandBase.func_71530_a(args, server.func_71213_z());
        }
        return Collections.emptyList();
    }
}
