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
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IProgressUpdate;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.MapStorage;

public class WorldServer extends World {
    /** The chunks around the spawn (0, 0) that stay loaded, as a radius in chunks. */
    private static final int SPAWN_RADIUS = 8;

    private final MinecraftServer server;
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer(this);
    /** The blocks the save names that no longer exist (they are left out of the world). */
    private final List<String> missingEntries = new ArrayList<String>();
    /** disableLevelSaving */
    public boolean field_73058_d;

    public WorldServer(MinecraftServer server, int dimension, long seed, ISaveHandler saveHandler, MapStorage mapStorage,
            GameRules gameRules) {
        super(false, dimension, seed, saveHandler, mapStorage, gameRules);
        this.server = server;
        load();
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) {
                chunkProvider.func_186025_d(x, z);
            }
        }
    }

    /** getChunkProvider */
    public ChunkProviderServer func_72863_F() {
        return chunkProvider;
    }

    /** Fills a chunk being loaded with the flat terrain and the blocks changed in it. */
    public void fillChunk(Chunk chunk) {
        int x0 = chunk.field_76635_g << 4;
        int z0 = chunk.field_76647_h << 4;
        for (int y = 0; y < 4; y++) {
            IBlockState ground = terrain(y);
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    chunk.func_177436_a(x, y, z, ground);
                }
            }
        }
        for (Map.Entry<BlockPos, IBlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.func_177958_n() >> 4 == chunk.field_76635_g && pos.func_177952_p() >> 4 == chunk.field_76647_h) {
                chunk.func_177436_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), entry.getValue());
            }
        }
    }

    /** isBlockLoaded: within the build height and in a loaded chunk. */
    @Override
    public boolean func_175667_e(BlockPos pos) {
        return super.func_175667_e(pos) && chunkProvider.func_73149_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
    }

    /** setBlockState: loads the chunk, as placing a block there does. */
    @Override
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        // The chunk loads before the height check, so a y outside 0 to 255 still loads it; the
        // game checks the height first.
        Chunk chunk = chunkProvider.func_186025_d(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
        if (!super.func_180501_a(pos, state, flags)) {
            return false;
        }
        chunk.func_177436_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), state);
        return true;
    }

    /** spawnEntity: loads the entity's chunk. */
    @Override
    public boolean func_72838_d(Entity entity) {
        // The chunk is loaded here so the spawn goes ahead; the game refuses a non-player entity
        // whose chunk is not loaded.
        chunkProvider.func_186025_d((int) Math.floor(entity.field_70165_t) >> 4, (int) Math.floor(entity.field_70161_v) >> 4);
        return super.func_72838_d(entity);
    }

    /** One tick; then the chunks within the view distance of each player are loaded. */
    @Override
    public void tick() {
        super.tick();
        int radius = server.func_184103_al().func_72395_o();
        for (EntityPlayer player : field_73010_i) {
            int cx = (int) Math.floor(player.field_70165_t) >> 4;
            int cz = (int) Math.floor(player.field_70161_v) >> 4;
            for (int x = cx - radius; x <= cx + radius; x++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    chunkProvider.func_186025_d(x, z);
                }
            }
        }
    }

    /** The block names in the save that the registry does not know, as the loader finds them at the start. */
    public List<String> missingEntries() {
        return missingEntries;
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

    /** saveAllChunks: writes the world's time and the changed blocks; an unwritable save fails. */
    public void func_73044_a(boolean all, IProgressUpdate progress) throws MinecraftException {
        // The all flag is ignored: every changed block is always written, while the game may save
        // only some chunks when it is false.
        if (field_73058_d) {
            return;
        }
        if (progress != null) {
            progress.func_73720_a("Saving level");
        }
        List<String> lines = new ArrayList<String>();
        lines.add("time " + func_82737_E());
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
                if ("time".equals(parts[0])) {
                    setTotalWorldTime(Long.parseLong(parts[1]));
                    continue;
                }
                Block block = Block.field_149771_c.func_82594_a(new ResourceLocation(parts[3]));
                if (block != null) {
                    blocks.put(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                            block.func_176203_a(Integer.parseInt(parts[4])));
                } else if (!missingEntries.contains(parts[3])) {
                    missingEntries.add(parts[3]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
