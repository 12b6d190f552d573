/*
 * Sets or clears a player's Baubles slots through the bridge from BaublesAccess. execute fails
 * first when no bridge is present, then dispatches on the first argument to set or clear. Both
 * find the target player, check slot indexes against the bridge's current slot count and write a
 * BAUBLES log record stamped with the sender context and session. set puts a stack in a slot only
 * when it holds exactly one item and the bridge accepts it. clear empties one slot or all of them.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.integration.BaublesBridge;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;

/**
 * {@code /devtool baubles set <slot> <item> [count] [meta] [player] | clear <slot|all> [player]}.
 *
 * <p>Sets or clears Baubles slots through the bridge from {@link BaublesAccess}. The command never
 * decides where an item may go: it asks the bridge whether the slot accepts the stack, and rejects
 * it otherwise.
 */
public final class BaublesSubCommand implements SubCommand {

    /**
     * Message keys for CommandException: KEY_ABSENT when no bridge is returned, KEY_REJECTED when
     * set refuses the stack.
     */
    public static final String KEY_ABSENT = "devtool.baubles.absent";
    public static final String KEY_REJECTED = "devtool.baubles.rejected";
    public static final String KEY_UNSUPPORTED = "devtool.baubles.unsupported";

    @Override
    public String getName() {
        return "baubles";
    }

    @Override
    public String getDescription() {
        return "Set or clear bauble slots, when Baubles is installed";
    }

    @Override
    public String getUsage() {
        return "baubles <set <slot> <item> [count] [meta] [player] | clear <slot|all> [player]>";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // A null bridge means Baubles is absent, and this check runs before the argument check, so
        // even a malformed command reports the absence.
        BaublesBridge baubles = BaublesAccess.bridge();
        if (baubles == null) {
            // The first argument is logged as the error detail, or null when the command had no
            // arguments.
            ToolkitLog.error("Baubles is not installed", args.length == 0 ? null : args[0]);
            throw new CommandException(KEY_ABSENT, "devtool baubles");
        }
        // Both forms need at least a form word and a slot argument.
        if (args.length < 2) {
            throw new WrongUsageException("/devtool " + getUsage());
        }
        // Locale.ROOT keeps the matching independent of the server's default locale.
        String form = args[0].toLowerCase(Locale.ROOT);
        if ("set".equals(form)) {
            set(server, sender, args, baubles);
        } else if ("clear".equals(form)) {
            clear(server, sender, args, baubles);
        } else {
            throw new WrongUsageException("/devtool " + getUsage());
        }
    }

    /** Player argument missing means the executing player; a remote sender must name one. */
    private static EntityPlayer target(MinecraftServer server, ICommandSender sender,
                                       String[] args, int index) throws CommandException {
        // index is where the optional player name sits: 5 for set and 2 for clear.
        if (args.length > index) {
            return CommandBase.func_184888_a(server, sender, args[index]);
        }
        EntityPlayer self = Senders.asPlayer(sender);
        if (self == null) {
            throw new CommandException(
                    "[DevToolkit] baubles needs a player: name one, or run it as a player.");
        }
        return self;
    }

    /**
     * Validates a bauble slot against the number of slots the player has, read anew for every
     * command.
     */
    private static int slot(String text, EntityPlayer player, BaublesBridge baubles)
            throws CommandException {
        // The upper bound is clamped at 0, so a player with zero slots still gets the range 0..0
        // rather than an inverted range, and "0" passes this check.
        return CommandBase.func_175764_a(text, 0, Math.max(0, baubles.slotCount(player) - 1));
    }

    private void set(MinecraftServer server, ICommandSender sender, String[] args,
                     BaublesBridge baubles) throws CommandException {
        // Three to six arguments: set, slot and item, then optional count, meta and player.
        if (args.length < 3 || args.length > 6) {
            throw new WrongUsageException(
                    "/devtool baubles set <slot> <item> [count] [meta] [player]");
        }
        // The player is resolved before the slot because the slot range depends on that player's
        // slot count.
        EntityPlayer player = target(server, sender, args, 5);
        int slot = slot(args[1], player, baubles);
        Item item = CommandBase.func_147179_f(sender, args[2]);
        // Counts from 1 to 64 parse, but the acceptance check below rejects any count other than
        // 1. For example, a count of 2 gets past this line and is then logged as rejected.
        int count = args.length > 3 ? CommandBase.func_175764_a(args[3], 1, 64) : 1;
        int meta = args.length > 4 ? CommandBase.func_180528_a(args[4], 0) : 0;
        ItemStack stack = new ItemStack(item, count, meta);

        // The record is built before the acceptance check, so rejected attempts are logged with
        // their item, count and meta too.
        LogRecord record = begin(sender, "set", player, slot, baubles);
        record.add("item", id(item)).add("count", count).add("meta", meta);

        // The current occupant is recorded as replaced even when the new stack is then rejected.
        ItemStack previous = baubles.get(player, slot);
        if (!previous.func_190926_b()) {
            record.add("replaced", id(previous.func_77973_b()));
        }

        // Because of short-circuiting, the bridge's accepts is only asked about a non-empty,
        // single-item stack.
        boolean acceptable = !stack.func_190926_b() && count == 1
                && baubles.accepts(player, slot, stack);
        if (!acceptable) {
            record.add("outcome", "rejected");
            ToolkitLog.write(record);
            throw new CommandException(KEY_REJECTED,
                    id(item) + " in " + baubles.slotType(player, slot) + " slot " + slot);
        }
        baubles.set(player, slot, stack);
        record.add("outcome", "set");
        ToolkitLog.write(record);
        Replies.send(sender,
                "[DevToolkit] Bauble slot " + slot + " set to " + id(item) + ".");
    }

    private void clear(MinecraftServer server, ICommandSender sender, String[] args,
                       BaublesBridge baubles) throws CommandException {
        // execute has already guaranteed at least two arguments, so only the upper limit is
        // checked here.
        if (args.length > 3) {
            throw new WrongUsageException("/devtool baubles clear <slot|all> [player]");
        }
        EntityPlayer player = target(server, sender, args, 2);
        int first;
        int last;
        if ("all".equalsIgnoreCase(args[1])) {
            first = 0;
            // Unlike slot(), this bound is not clamped: with zero slots last is -1, the loop never
            // runs and the result is cleared 0.
            last = baubles.slotCount(player) - 1;
        } else {
            first = slot(args[1], player, baubles);
            last = first;
        }
        int cleared = 0;
        // Only occupied slots are emptied and counted. With "all" on four slots of which two are
        // filled, cleared is 2.
        for (int slot = first; slot <= last; slot++) {
            if (!baubles.get(player, slot).func_190926_b()) {
                baubles.set(player, slot, ItemStack.field_190927_a);
                cleared++;
            }
        }
        // The record is written after the loop and has no slotType. slots holds either "all" or
        // the single index.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.BAUBLES), sender);
        SessionStamp.apply(record);
        record.add("action", "clear")
                .add("player", player.func_70005_c_())
                .add("slots", "all".equalsIgnoreCase(args[1]) ? "all" : Integer.toString(first))
                .add("cleared", cleared)
                .add("outcome", "cleared");
        ToolkitLog.write(record);
        Replies.send(sender, "[DevToolkit] Bauble slots cleared: " + cleared + ".");
    }

    /**
     * Builds the common part of a set record. The slot type comes from the bridge for this player
     * and slot.
     */
    private static LogRecord begin(ICommandSender sender, String action, EntityPlayer player,
                                   int slot, BaublesBridge baubles)
            throws CommandException {
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.BAUBLES), sender);
        SessionStamp.apply(record);
        return record.add("action", action).add("player", player.func_70005_c_())
                .add("slot", slot).add("slotType", baubles.slotType(player, slot));
    }

    /**
     * Falls back to "unknown" when the item registry has no name for the item.
     */
    private static String id(Item item) {
        ResourceLocation id = Item.field_150901_e.func_177774_c(item);
        return id == null ? "unknown" : id.toString();
    }
}
