// Stand-in for Minecraft 1.12.2's MapStorage: saved data by name, kept in memory and written to
// data/<name>.dat of the save folder as NBT text, and read back from there.
package net.minecraft.world.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTTagCompound;

public class MapStorage {
    private final File dataFolder;
    private final Map<String, WorldSavedData> loaded = new HashMap<String, WorldSavedData>();

    public MapStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** getOrLoadData */
    public WorldSavedData func_75742_a(Class<? extends WorldSavedData> type, String name) {
        WorldSavedData data = loaded.get(name);
        if (data != null) {
            return data;
        }
        File file = new File(dataFolder, name + ".dat");
        if (dataFolder == null || !file.isFile()) {
            return null;
        }
        try {
            data = type.getConstructor(String.class).newInstance(name);
            // This reads NBT text, while the game reads gzip-compressed binary NBT, so a file the
            // game wrote fails to parse and gives null.
            NBTTagCompound root = JsonToNBT.func_180713_a(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            data.func_76184_a(root.func_74775_l("data"));
        } catch (IOException | NBTException e) {
            // an unreadable file reads as no data, as in the game; the problem goes to the log
            org.apache.logging.log4j.LogManager.getLogger("Minecraft").error("Cannot load " + file + ": " + e.getMessage());
            return null;
        } catch (ReflectiveOperationException e) {
            // The game prints a failed construction and returns null instead of throwing.
            throw new IllegalStateException("Cannot load " + file, e);
        }
        loaded.put(name, data);
        return data;
    }

    /** setData */
    public void func_75745_a(String name, WorldSavedData data) {
        loaded.put(name, data);
    }

    /** saveAllData */
    public void func_75744_a() {
        if (dataFolder == null) {
            return;
        }
        for (Map.Entry<String, WorldSavedData> entry : loaded.entrySet()) {
            if (!entry.getValue().func_76188_b()) {
                continue;
            }
            NBTTagCompound root = new NBTTagCompound();
            root.func_74782_a("data", entry.getValue().func_189551_b(new NBTTagCompound()));
            try {
                dataFolder.mkdirs();
                Files.write(new File(dataFolder, entry.getKey() + ".dat").toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
                entry.getValue().func_76186_a(false);
            } catch (IOException e) {
                // The game prints a failed write and goes on instead of throwing.
                throw new IllegalStateException("Cannot save " + entry.getKey(), e);
            }
        }
    }
}
