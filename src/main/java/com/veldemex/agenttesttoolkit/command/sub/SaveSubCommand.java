package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.bundle.Replies;
import com.veldemex.agenttesttoolkit.command.SubCommand;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.world.WorldSave;

import java.io.File;
import java.util.List;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldServer;

/**
 * {@code /devtool save}: saves player data and every loaded world, then writes one operation-log
 * record with the saved dimensions, the time taken and, for a player sender, their data file.
 *
 * <p>A failed save is logged and reported to the sender as a command error.
 */
public final class SaveSubCommand implements SubCommand {

    public static final String KEY_FAILED = "devtool.save.failed";

    @Override
    public String getName() {
        return "save";
    }

    @Override
    public String getDescription() {
        return "Save player data and every loaded world";
    }

    @Override
    public String getUsage() {
        return "save";
    }

    @Override
    public boolean requiresPlayer() {
        return false;
    }

    @Override
    public void execute(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // Timing covers only the save. The nanosecond difference is divided down to whole
        // milliseconds, so 2,500,000 ns logs as 2.
        long start = System.nanoTime();
        List<Integer> saved;
        try {
            saved = WorldSave.saveAll(server);
        } catch (MinecraftException e) {
            ToolkitLog.error("Save failed", e.getMessage());
            throw new CommandException(KEY_FAILED, e.getMessage());
        }
        long durationMs = (System.nanoTime() - start) / 1_000_000L;

        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SAVE), sender);
        SessionStamp.apply(record);

        int worlds = saved.size();
        StringBuilder dimensions = new StringBuilder();
        for (Integer dimension : saved) {
            // Ids are joined with commas and no leading comma, so [0, -1, 1] gives "0,-1,1". No
            // saved worlds gives an empty string.
            dimensions.append(dimensions.length() == 0 ? "" : ",").append(dimension);
        }
        record.add("worlds", worlds);
        record.add("dimensions", dimensions.toString());
        record.add("durationMs", durationMs);

        // Only player senders get data-file fields.
        if (sender instanceof EntityPlayerMP) {
            addPlayerFile(server, (EntityPlayerMP) sender, record);
        }
        ToolkitLog.write(record);

        Replies.send(sender, "[DevToolkit] Saved " + worlds + " world" + (worlds == 1 ? "" : "s") + ".");
    }

    /**
     * Adds the player's data file name, size and modification time to the record, when the file
     * exists.
     *
     * <p>{@code hostDataInLevel} marks the owner of a non-dedicated (integrated) server.
     */
    private static void addPlayerFile(MinecraftServer server, EntityPlayerMP player, LogRecord record) {
        WorldServer overworld = server.func_71218_a(0);
        // If this is null, the record is written without the file fields.
        if (overworld == null) {
            return;
        }
        File folder = overworld.func_72860_G().func_75765_b();
        File file = new File(new File(folder, "playerdata"), player.func_110124_au() + ".dat");
        // A missing file leaves the record without any file fields.
        if (!file.isFile()) {
            return;
        }
        record.add("playerFile", "playerdata/" + file.getName());
        // Size in bytes and modification time in epoch milliseconds, read after the save above has
        // run.
        record.add("playerFileSize", file.length());
        record.add("playerFileModifiedMillis", file.lastModified());

        if (!server.func_71262_S() && player.func_70005_c_().equals(server.func_71214_G())) {
            record.add("hostDataInLevel", true);
        }
    }
}
