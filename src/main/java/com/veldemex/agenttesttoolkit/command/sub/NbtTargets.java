package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.command.Senders;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inspect.EntityTarget;
import com.veldemex.agenttesttoolkit.inspect.LoadedPositions;
import com.veldemex.agenttesttoolkit.inspect.NbtLookup;
import com.veldemex.agenttesttoolkit.inspect.NbtPath;
import com.veldemex.agenttesttoolkit.inspect.Truncation;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Target resolution shared by the nbt verbs: an entity, a block's tile entity, or the held item.
 *
 * <p>The helpers add what they learn to the caller's record rather than writing one of their own.
 */
final class NbtTargets {

    /**
     * What a resolver hands back to its verb.
     *
     * <p>{@code next} is the index of the first argument after the target. {@code unloaded} is set
     * when the target's region was not loaded, so no tag could be read.
     */
    static final class Read {

        /**
         * Null when the region was unloaded, the position had no tile entity, or the hand was
         * empty.
         */
        final NBTTagCompound tag;
        final int next;
        final boolean unloaded;

        Read(NBTTagCompound tag, int next, boolean unloaded) {
            this.tag = tag;
            this.next = next;
            this.unloaded = unloaded;
        }
    }

    private NbtTargets() {
    }

    /**
     * The number of arguments a target kind takes, counting the kind itself, or {@code -1} if the
     * kind is unknown.
     */
    static int words(String kind) {
        // These counts become Read.next because the kind sits at args[0]. For example, "block 1 64
        // -3" puts the first trailing argument at index 4.
        if ("entity".equals(kind)) {
            return 2;
        }
        if ("block".equals(kind)) {
            return 4;
        }
        if ("held".equals(kind)) {
            return 1;
        }
        return -1;
    }

    /** Re-join the tail of the argument array with single spaces. */
    static String joinFrom(String[] args, int from) {
        StringBuilder out = new StringBuilder();
        // If from is at or beyond args.length, the result is an empty string. Quoting and runs of
        // whitespace from the typed line are not restored.
        for (int i = from; i < args.length; i++) {
            if (i > from) {
                out.append(' ');
            }
            out.append(args[i]);
        }
        return out.toString();
    }

    /**
     * Parse a path, logging and reporting a rejection.
     *
     * @throws CommandException carrying why the path was rejected
     */
    static NbtPath parsePath(String text) throws CommandException {
        try {
            return NbtPath.parse(text);
        } catch (IllegalArgumentException bad) {
            ToolkitLog.error("Bad NBT path", text + ": " + bad.getMessage());
            throw new CommandException("[DevToolkit] Bad NBT path '" + text + "': "
                    + bad.getMessage() + ".");
        }
    }

    /**
     * Put a lookup's answer on a record: whether it was found, where it went missing, or the value
     * with its type and any truncation.
     */
    static void addValue(LogRecord record,
            NbtLookup.Result found) {
        // A null result writes found=false and nothing else.
        record.add("found", found != null && found.isFound());
        if (found == null) {
            return;
        }
        if (!found.isFound()) {
            record.add("missingAt", found.getMissingAt());
            return;
        }
        record.add("type", found.getType());
        record.add("value", found.getValue());
        Truncation bounded = found.getBounded();
        if (bounded != null) {
            record.add("truncated", bounded.isTruncated());
            if (bounded.isTruncated()) {
                record.add("valueLength", bounded.getOriginalLength());
                // The limit is read from config at recording time.
                record.add("limit", ToolkitConfigLoader.get().getMaxNbtOutputLength());
            }
        }
    }

    /** An entity's tag plus the fields that identify it. @see Read */
    static Read entity(MinecraftServer server, ICommandSender sender, String[] args,
            LogRecord record) throws CommandException {
        if (args.length < 2) {
            throw new WrongUsageException("/devtool nbt entity <selector|uuid|entityId>");
        }
        Entity entity = EntityTarget.requireExactlyOne(server, sender, args[1]);

        // The fresh compound is filled in place. An entity Read always carries a non-null tag, and
        // unloaded is always false.
        NBTTagCompound tag = new NBTTagCompound();
        entity.func_189511_e(tag);

        // The lookup kind is classified from the same argument text the entity was resolved from.
        record.add("lookup", EntityTarget.classify(args[1]).recordName());
        record.add("entityId", entity.func_145782_y());
        record.add("uuid", entity.func_110124_au().toString());
        record.add("dimension", entity.field_71093_bK);
        return new Read(tag, words("entity"), false);
    }

    /**
     * The tag of the tile entity at a position, as the tile entity writes it.
     *
     * <p>With {@code refuseUnloaded} an unloaded position fails the command; otherwise it is
     * recorded and returned with no tag.
     */
    static Read block(ICommandSender sender, String[] args,
            LogRecord record, boolean refuseUnloaded)
            throws CommandException {
        if (args.length < 4) {
            throw new WrongUsageException("/devtool nbt block <x> <y> <z>");
        }
        BlockPos pos = CommandBase.func_175757_a(sender, args, 1, false);

        // The position is recorded before the loaded check, so a refused or unloaded position
        // still shows in the record.
        record.addBlockPos("pos", pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        // refuseUnloaded chooses between failing the command and returning a tagless Read with
        // unloaded set.
        if (refuseUnloaded) {
            LoadedPositions.require(sender.func_130014_f_(), pos);
        } else if (!sender.func_130014_f_().func_175667_e(pos)) {
            record.add("regionLoaded", false);
            return new Read(null, words("block"), true);
        }

        TileEntity tile = sender.func_130014_f_().func_175625_s(pos);
        // A loaded position without a tile entity is not an error. It is told apart from an
        // unloaded region by unloaded=false and hasTileEntity=false.
        if (tile == null) {
            record.add("hasTileEntity", false);
            return new Read(null, words("block"), false);
        }

        NBTTagCompound tag = new NBTTagCompound();
        tile.func_189515_b(tag);

        record.add("hasTileEntity", true);
        record.add("tileEntityClass", tile.getClass().getName());
        return new Read(tag, words("block"), false);
    }

    /**
     * The main-hand stack's identity and its tag.
     *
     * <p>An empty hand yields no tag. Otherwise {@code wholeStack} returns the whole stack written
     * as NBT, and without it the stack's own tag, or an empty compound when it has none.
     */
    static Read held(ICommandSender sender,
            LogRecord record, boolean wholeStack)
            throws CommandException {
        EntityPlayer player = Senders.asPlayer(sender);
        if (player == null) {
            throw new CommandException("This command must be run by a player, or by a bundle a player "
                    + "started.");
        }
        ItemStack stack = player.func_184614_ca();
        // A null stack and an empty stack both count as an empty hand. Only the empty flag is
        // recorded.
        if (stack == null || stack.func_190926_b()) {
            record.add("empty", true);
            return new Read(null, words("held"), false);
        }

        record.add("item", Item.field_150901_e.func_177774_c(stack.func_77973_b()).toString());
        record.add("count", stack.func_190916_E());
        record.add("meta", stack.func_77960_j());

        if (wholeStack) {
            return new Read(stack.func_77955_b(new NBTTagCompound()), words("held"), false);
        }
        NBTTagCompound tag = stack.func_77978_p();
        // With no stack tag an empty compound is handed back, so the verb gets a non-null tag
        // whenever the hand holds something.
        return new Read(tag == null ? new NBTTagCompound() : tag, words("held"), false);
    }
}
