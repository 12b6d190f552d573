/*
 * Implements "nbt get". It splits the words after "get" into a target kind, the words that kind
 * needs, and an optional path, mirroring assert nbt through the shared NbtTargets helpers. One NBT
 * record is stamped, filled by the target reader, completed with either the value at the path or
 * the whole bounded tag, and written. Then a one-line reply is sent.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inspect.NbtLookup;
import com.veldemex.agenttesttoolkit.inspect.NbtPath;
import com.veldemex.agenttesttoolkit.inspect.Truncation;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /devtool nbt get <entity <selector|uuid|entityId> | block <x> <y> <z> | held> [path]}.
 *
 * <p>Reads a tag through {@link NbtTargets}, the reader {@code assert nbt} shares, writes one
 * {@code NBT} record and replies with the value at the path, or with the whole tag.
 */
public final class NbtSubCommand implements SubCommand {

    private static final String USAGE =
            "nbt get <entity <selector|uuid|entityId> | block <x> <y> <z> | held> [path]";

    @Override
    public String getName() {
        return "nbt";
    }

    @Override
    public String getDescription() {
        return "Read the NBT of an entity, a block's tile entity or the held item";
    }

    @Override
    public String getUsage() {
        return USAGE;
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // At least "get" and a target kind are needed; "get" is matched case-insensitively.
        if (args.length < 2 || !"get".equalsIgnoreCase(args[0])) {
            throw new WrongUsageException("/devtool " + USAGE);
        }
        // The rest mirrors assert nbt: the target kind, its words, then the path.
        String[] target = Arrays.copyOfRange(args, 1, args.length);
        String kind = target[0].toLowerCase(Locale.ROOT);
        // words gives the index in target where the path starts for this kind. A negative value
        // rejects the kind, and fewer words than that index means the kind's own words are
        // missing.
        int next = NbtTargets.words(kind);
        if (next < 0 || target.length < next) {
            throw new WrongUsageException("/devtool " + USAGE);
        }
        // A bad path is refused before anything is read.
        NbtPath path = target.length > next
                ? NbtTargets.parsePath(NbtTargets.joinFrom(target, next)) : null;

        // The record is created and stamped before the target is read, because the readers add
        // their own fields to it.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.NBT), sender);
        SessionStamp.apply(record);
        record.add("target", kind);
        NbtTargets.Read read;
        if ("entity".equals(kind)) {
            read = NbtTargets.entity(server, sender, target, record);
        } else if ("block".equals(kind)) {
            read = NbtTargets.block(sender, target, record, true);
        } else {
            read = NbtTargets.held(sender, record, false);
        }

        // The configured limit bounds both a value found at a path and the whole quoted tag.
        int max = ToolkitConfigLoader.get().getMaxNbtOutputLength();
        String reply;
        // A null tag is still written as a record with an empty value, so the log shows the lookup
        // happened.
        if (read.tag == null) {
            // No tile entity at the position, or an empty hand.
            NbtTargets.addValue(record, null);
            reply = "held".equals(kind) ? "The hand is empty." : "No tile entity there.";
        } else if (path != null) {
            record.add("path", path.toString());
            // resolve either finds a value with its type or reports the point where the path
            // stopped; the reply quotes that point.
            NbtLookup.Result found = NbtLookup.resolve(read.tag, path, max);
            NbtTargets.addValue(record, found);
            reply = found.isFound() ? path + " = " + found.getValue() + " (" + found.getType() + ")"
                    : "Nothing at " + found.getMissingAt() + ".";
        } else {
            // Without a path the whole compound is quoted, bounded like any composite value.
            Truncation whole = Truncation.of(read.tag.toString(), max);
            record.add("found", true).add("type", "compound").add("value", whole.getText())
                    .add("truncated", whole.isTruncated());
            // Lengths are recorded only when something was cut, so an untruncated record carries
            // no limit field.
            if (whole.isTruncated()) {
                record.add("valueLength", whole.getOriginalLength()).add("limit", max);
            }
            reply = whole.getText();
        }
        // The record is written on every path that reaches here, and always before the reply.
        ToolkitLog.write(record);
        Replies.send(sender, "[DevToolkit] " + reply);
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, ICommandSender sender,
            String[] args) {
        if (args.length <= 1) {
            return CommandBase.func_71530_a(args, new String[] {"get"});
        }
        if (args.length == 2) {
            return CommandBase.func_71530_a(args, new String[] {"entity", "block", "held"});
        }
        return Collections.emptyList();
    }
}
