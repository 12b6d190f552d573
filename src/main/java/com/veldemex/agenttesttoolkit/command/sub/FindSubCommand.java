/*
 * Runs a block search over a box given by two corners. It parses the arguments, resolves the block
 * by its registry name and checks an optional state against the properties the block stores. It
 * then turns the six coordinates into whole block positions around the sender and refuses boxes
 * outside the height bounds or over the chunk cap. BlockSearch.search reports each hit through a
 * sink as soon as it is found, while the summary BLOCK_SEARCH record and the reply come only after
 * the scan returns. Hits and summary both pass through write, so they carry the same sender and
 * session stamps.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.inspect.BlockMatch;
import com.veldemex.agenttesttoolkit.inspect.BlockScan;
import com.veldemex.agenttesttoolkit.inspect.BlockSearch;
import com.veldemex.agenttesttoolkit.inspect.FindArgs;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.wait.ChunkRegion;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldServer;

/**
 * <code>/devtool find block &lt;block&gt; [state] &lt;coords&gt; [limit n]</code>.
 *
 * Looks for a block in loaded chunks only, and says so when anything was
 * left out. One {@code BLOCK_SEARCH} record per call; each hit is written
 * through the sink as it is found.
 */
public final class FindSubCommand implements SubCommand {

    /** Unknown block. */
    public static final String KEY_UNKNOWN_BLOCK = "devtool.find.unknownBlock";
    /** State the block does not have. */
    public static final String KEY_BAD_STATE = "devtool.find.badState";
    /** Search box beyond the chunk cap. */
    public static final String KEY_TOO_LARGE = "devtool.find.tooLarge";

    /**
     * Also serves as the usage error text, after a /devtool prefix.
     */
    private static final String USAGE =
            "find block <block> [<property=value,...>]"
                    + " <x1> <y1> <z1> <x2> <y2> <z2> [limit <n>]";

    @Override
    public String getName() {
        return "find";
    }

    @Override
    public String getDescription() {
        return "Find a block in a box of loaded chunks";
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
    public void execute(final MinecraftServer server,
                        final ICommandSender sender,
                        final String[] args) throws CommandException {
        FindArgs parsed = FindArgs.parse(args);
        // A null from FindArgs.parse becomes a usage error, and nothing is logged for it.
        if (parsed == null) {
            throw new WrongUsageException(
                    "/devtool " + USAGE, new Object[0]);
        }

        ResourceLocation key = new ResourceLocation(
                parsed.block);
        // The second registry call runs only when the first returns true for the key, so block
        // stays null for a name the registry does not hold, and the unknown-block error follows.
        Block block = Block.field_149771_c
                .func_148741_d(key)
                ? Block.field_149771_c
                .func_82594_a(key)
                : null;
        if (block == null) {
            ToolkitLog.error("Unknown block to find",
                    parsed.block);
            throw new CommandException(KEY_UNKNOWN_BLOCK,
                    new Object[] {parsed.block});
        }

        // Without a state this empty map goes to the search, so wanted is not null past this
        // block.
        Map<String, String> wanted = Collections.emptyMap();
        if (parsed.state != null) {
            wanted = BlockMatch.parseState(parsed.state);
            // State text that parseState cannot read is reported whole. Otherwise firstImpossible
            // names the first wanted entry that the block's stored properties cannot meet, or
            // returns null when all fit.
            String bad = wanted == null ? parsed.state
                    : BlockMatch.firstImpossible(
                            BlockSearch.storedProperties(block),
                            wanted);
            if (bad != null) {
                // The property name is the text before the first '=', so 'facing=up' gives
                // 'facing'. Because indexOf must be above 0, text with no '=' or starting with '='
                // is used whole.
                String name = bad.indexOf('=') > 0
                        ? bad.substring(0, bad.indexOf('='))
                        : bad;
                // The note is added only when the name is among the block's computed properties,
                // to explain why a property the block does have still fails.
                String reason = BlockSearch
                        .computedProperties(block)
                        .contains(name)
                        ? " (not stored in the world:"
                        + " worked out from the neighbours"
                        + " when drawn)" : "";
                ToolkitLog.error(
                        "Block state to find is not possible",
                        parsed.block + " " + bad + reason);
                throw new CommandException(KEY_BAD_STATE,
                        new Object[] {
                                parsed.block + " " + bad + reason});
            }
        }

        boolean relative = false;
        // Any one of the six coordinates starting with '~' makes the box count as relative.
        for (String c : parsed.coordinates) {
            relative |= c.startsWith("~");
        }
        // Relative coordinates are refused when func_174793_f returns null, before any coordinate
        // is resolved.
        if (relative && sender.func_174793_f() == null) {
            ToolkitLog.error("Relative coordinates require an"
                    + " entity sender", "find block");
            throw new CommandException(
                    "Relative coordinates need a player sender."
                            + " Use absolute coordinates.",
                    new Object[0]);
        }
        // The WorldServer cast further down depends on this check.
        if (!(sender.func_130014_f_()
                instanceof WorldServer)) {
            throw new CommandException(
                    "find runs on the server.", new Object[0]);
        }
        // These position components are the base that CommandBase.func_175770_a resolves each
        // coordinate string against.
        double bx = sender.func_174791_d().field_72450_a;
        double by = sender.func_174791_d().field_72448_b;
        double bz = sender.func_174791_d().field_72449_c;
        String[] c = parsed.coordinates;
        // Each value is floored, not truncated: -0.5 becomes block -1, where an int cast would
        // give 0.
        int x1 = floor(CommandBase.func_175770_a(
                bx, c[0], false).func_179628_a());
        int y1 = floor(CommandBase.func_175770_a(
                by, c[1], false).func_179628_a());
        int z1 = floor(CommandBase.func_175770_a(
                bz, c[2], false).func_179628_a());
        int x2 = floor(CommandBase.func_175770_a(
                bx, c[3], false).func_179628_a());
        int y2 = floor(CommandBase.func_175770_a(
                by, c[4], false).func_179628_a());
        int z2 = floor(CommandBase.func_175770_a(
                bz, c[5], false).func_179628_a());
        // Only a box lying wholly above or wholly below the height bounds is refused, and one that
        // overlaps them passes. The summary's y values come from result.minY and result.maxY, not
        // from y1 and y2.
        if (Math.max(y1, y2) < BlockScan.MIN_Y || Math.min(y1, y2) > BlockScan.MAX_Y) {
            throw new CommandException(
                    "The box is outside the world's height,"
                            + " 0 to 255.", new Object[0]);
        }

        // The chunk count depends on x and z only, so height adds nothing to what is checked
        // against ChunkRegion.MAX_CHUNKS.
        ChunkRegion region = ChunkRegion.ofBlocks(x1, z1, x2, z2);
        if (!region.isWithinCap()) {
            ToolkitLog.error("Block search box too large",
                    region.chunkCount() + " chunks, at most "
                            + ChunkRegion.MAX_CHUNKS);
            throw new CommandException(KEY_TOO_LARGE,
                    new Object[] {
                            Long.toString(region.chunkCount())});
        }

        WorldServer world = (WorldServer) sender.func_130014_f_();
        // Timing starts after every check, so elapsedMillis covers only the search and the hit
        // writes made inside it.
        long started = System.currentTimeMillis();
        BlockScan.Result result = BlockSearch.search(world, block,
                wanted, x1, y1, z1, x2, y2, z2, parsed.limit,
                new BlockSearch.Sink() {
                    @Override
                    public void found(final LogRecord hit) {
                        write(hit, sender);
                    }
                });
        long elapsed = System.currentTimeMillis() - started;

        // From and to take the min and max of x and z, so corners given in either order give the
        // same box.
        LogRecord done = LogRecord
                .of(EventType.BLOCK_SEARCH)
                .add("block", parsed.block)
                .add("state", parsed.state)
                .add("dimension", world.field_73011_w.getDimension())
                .add("from", Math.min(x1, x2) + "," + result.minY
                        + "," + Math.min(z1, z2))
                .add("to", Math.max(x1, x2) + "," + result.maxY
                        + "," + Math.max(z1, z2))
                .add("found", result.found)
                .add("limit", parsed.limit)
                .add("truncated", result.truncated)
                .add("chunksSearched", result.chunksSearched)
                .add("chunksSkipped", result.chunksSkipped)
                .add("chunksNotRead", result.chunksNotRead)
                .add("elapsedMillis", elapsed);
        write(done, sender);
        // A truncated result prints a '+' after the count, as in 'Found 50+ ...'.
        Replies.send(sender, "[DevToolkit] Found "
                + result.found
                + (result.truncated ? "+" : "") + " "
                + parsed.block + "; "
                + result.chunksSkipped
                + " chunks not loaded and not searched.");
    }

    /**
     * Enrich a record with sender and session and write it. Used for both
     * the hits and the result.
     */
    private static void write(final LogRecord record,
                              final ICommandSender sender) {
        // Both stamps are applied before ToolkitLog.write, so each record written here carries
        // them.
        RecordContext.stamp(record, sender);
        SessionStamp.apply(record);
        ToolkitLog.write(record);
    }

    private static int floor(final double value) {
        return (int) Math.floor(value);
    }

    @Override
    public List<String> getTabCompletions(
            final MinecraftServer server,
            final ICommandSender sender,
            final String[] args) {
        // Only the first argument completes, to the single word block. Later arguments get no
        // suggestions.
        if (args.length <= 1) {
            return CommandBase.func_71530_a(args,
                    new String[] {"block"});
        }
        return Collections.<String>emptyList();
    }
}
