package com.veldemex.agenttesttoolkit.inspect;

import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import net.minecraft.command.CommandException;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Checks on a position the game is about to act at.
 *
 * <p>A command that needs the state at a coordinate refuses to answer for a position
 * whose chunk is not loaded.
 */
public final class LoadedPositions {

    /** The translation key for the refusal. */
    public static final String KEY_NOT_LOADED = "devtool.inspect.notLoaded";

    private LoadedPositions() {
    }

    /**
     * Refuses the command when the chunk containing the position is not loaded.
     *
     * @param world the world the position is in
     * @param pos the position to check
     */
    public static void require(final World world, final BlockPos pos) throws CommandException {
        // A null world counts as not loaded, so the command is refused with the position instead
        // of failing on the null.
        final boolean loaded = world != null && world.func_175667_e(pos);
        if (loaded) {
            return;
        }
        // With no world there is no dimension to report. The refusal is logged and then thrown
        // with this text as the key's only argument.
        final String where = describe(pos, world == null ? null : world.field_73011_w.getDimension());
        ToolkitLog.error("Position not loaded", where);
        throw new CommandException(KEY_NOT_LOADED, new Object[]{where});
    }

    /** The position as the report states it, with the dimension when there is one. */
    public static String describe(final BlockPos pos, final Integer dimension) {
        // For a position 10, 64, -3 in dimension 1 this gives "10 64 -3 in dimension 1"; with a
        // null dimension, just "10 64 -3".
        return pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p()
            + (dimension == null ? "" : " in dimension " + dimension);
    }

}
