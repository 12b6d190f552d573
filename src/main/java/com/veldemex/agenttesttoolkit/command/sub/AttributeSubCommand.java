/*
 * Implements two subcommands in one class, chosen by a flag fixed at construction. Each reads a
 * living target's attributes through Attributes, in full or by one name. It writes every record
 * Attributes builds, stamped with the sender's context and the session, and only then replies. The
 * attribute form replies with name=value pairs, and the modifier form lists the modifiers of the
 * single attribute it read.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.inspect.Attributes;
import com.veldemex.agenttesttoolkit.inspect.EntityTarget;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /devtool attribute <target> [<attribute>]} and {@code /devtool modifier <target>
 * <attribute>}: what {@link Attributes} reads, written as its records, with a short reply.
 *
 * <p>{@code attribute} replies with the effective values; {@code modifier} with the modifiers
 * of one attribute.
 */
public final class AttributeSubCommand implements SubCommand {

    /**
     * True for the modifier subcommand. This flag decides the name, description, usage, how many
     * arguments are accepted and the reply's form.
     */
    private final boolean modifiers;

    private AttributeSubCommand(boolean modifiers) {
        this.modifiers = modifiers;
    }

    /** The {@code attribute} subcommand. */
    public static AttributeSubCommand attribute() {
        return new AttributeSubCommand(false);
    }

    /** The {@code modifier} subcommand. */
    public static AttributeSubCommand modifier() {
        return new AttributeSubCommand(true);
    }

    @Override
    public String getName() {
        return modifiers ? "modifier" : "attribute";
    }

    @Override
    public String getDescription() {
        return modifiers ? "List the modifiers of one attribute of a living entity"
                : "List the attributes of a living entity with their values";
    }

    @Override
    public String getUsage() {
        return modifiers ? "modifier <target> <attribute>" : "attribute <target> [<attribute>]";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // attribute accepts one or two arguments, but modifier accepts only two. For example,
        // "modifier @p" has one argument, so 1 != 2 holds and modifiers is true, and it is
        // refused.
        if (args.length != 2 && (modifiers || args.length != 1)) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        Entity entity = EntityTarget.requireExactlyOne(server, sender, args[0]);
        // A target that is not a living entity is logged with its entity type and refused before
        // anything is read.
        if (!(entity instanceof EntityLivingBase)) {
            ToolkitLog.error("Target has no attributes", args[0] + " is " + EntityList.func_191301_a(entity));
            throw new CommandException("[DevToolkit] " + args[0]
                    + " is not a living entity, so it has no attributes.");
        }
        List<Attributes.Attribute> read;
        if (args.length == 1) {
            read = Attributes.read((EntityLivingBase) entity);
        } else {
            Attributes.Attribute one = Attributes.read((EntityLivingBase) entity, args[1]);
            // A null result means the target has no attribute by that name; this is logged and
            // refused, so read is never empty after this branch.
            if (one == null) {
                ToolkitLog.error("Target lacks the attribute", args[0] + " " + args[1]);
                throw new CommandException("[DevToolkit] " + args[0] + " has no attribute "
                        + args[1] + ".");
            }
            read = Collections.singletonList(one);
        }

        // Every record is stamped and written before the reply is sent, so the log holds the
        // reading even if sending the reply goes wrong.
        for (LogRecord record : Attributes.records(args[0], entity.func_110124_au().toString(), read)) {
            RecordContext.stamp(record, sender);
            SessionStamp.apply(record);
            ToolkitLog.write(record);
        }

        List<String> parts = new ArrayList<>();
        if (modifiers) {
            // Only the two-argument form reaches here, so read holds exactly the one named
            // attribute.
            for (Attributes.Modifier modifier : read.get(0).getModifiers()) {
                parts.add(modifier.getName() + " " + Attributes.operationName(modifier.getOperation())
                        + " " + modifier.getAmount() + " (" + modifier.getUuid() + ")");
            }
            // For example, with no modifiers the reply reads "0 modifier(s) on <name>." with no
            // list after it.
            Replies.send(sender, "[DevToolkit] " + parts.size() + " modifier(s) on "
                    + read.get(0).getName() + (parts.isEmpty() ? "." : ": " + String.join(", ", parts) + "."));
            return;
        }
        for (Attributes.Attribute attribute : read) {
            parts.add(attribute.getName() + "=" + attribute.getValue());
        }
        // The reply names the target as the user typed it, not the entity's UUID that the records
        // carry.
        Replies.send(sender, "[DevToolkit] " + args[0] + ": " + String.join(", ", parts) + ".");
    }
}
