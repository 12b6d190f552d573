// Stand-in for Minecraft 1.12.2's WorldServer: a dimension of the running server, saved as text in
// its folder of the save (level.txt: the blocks changed from the flat terrain).
package net.minecraft.world;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IProgressUpdate;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.MapStorage;

public class WorldServer extends World {
    private final MinecraftServer server;
    /** disableLevelSaving */
    public boolean field_73058_d;

    public WorldServer(MinecraftServer server, int dimension, long seed, ISaveHandler saveHandler, MapStorage mapStorage,
            GameRules gameRules) {
        super(false, dimension, seed, saveHandler, mapStorage, gameRules);
        this.server = server;
        load();
    }

    @Override
    public MinecraftServer func_73046_m() {
        return server;
    }

    private File levelFile() {
        String folder = field_73011_w.getSaveFolder();
        File root = func_72860_G().func_75765_b();
        return new File(folder == null ? root : new File(root, folder), "level.txt");
    }

    /** saveAllChunks: writes the changed blocks; an unwritable save fails. */
    public void func_73044_a(boolean all, IProgressUpdate progress) throws MinecraftException {
        if (field_73058_d) {
            return;
        }
        if (progress != null) {
            progress.func_73720_a("Saving level");
        }
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<BlockPos, IBlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            IBlockState state = entry.getValue();
            lines.add(pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p() + " "
                    + Block.field_149771_c.func_177774_c(state.func_177230_c()) + " "
                    + state.func_177230_c().func_176201_c(state));
        }
        try {
            levelFile().getParentFile().mkdirs();
            Files.write(levelFile().toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MinecraftException("Failed to save " + levelFile() + ": " + e.getMessage());
        }
        if (field_73011_w.getDimension() == 0) {
            func_175693_T().func_75744_a();
        }
    }

    private void load() {
        File file = levelFile();
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(" ");
                Block block = Block.field_149771_c.func_82594_a(new ResourceLocation(parts[3]));
                if (block != null) {
                    blocks.put(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                            block.func_176203_a(Integer.parseInt(parts[4])));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
