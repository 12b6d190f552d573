package com.veldemex.agenttesttoolkit.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldServer;

/**
 * Saves the player data and every loaded dimension of the server.
 *
 * Saving is enabled for the duration of each dimension's save, even if it was
 * disabled, and the previous setting is restored afterwards.
 */
public final class WorldSave {

    private WorldSave() {
    }

    /** What saving one world needs to know and do. */
    public interface Target {
        int getDimension();

        boolean isSavingDisabled();

        void setSavingDisabled(boolean value);

        void save() throws MinecraftException;
    }

    /**
     * Saves the given worlds and returns their dimensions in save order.
     *
     * {@code players} runs first and may be null.
     */
    public static List<Integer> saveAll(Runnable players, List<Target> worlds) throws MinecraftException {
        if (players != null) {
            // Player data is saved before any dimension.
            players.run();
        }

        List<Integer> saved = new ArrayList<Integer>();
        for (Target world : worlds) {
            // Keeps the earlier setting so it can be restored after this world is saved.
            boolean disabled = world.isSavingDisabled();
            world.setSavingDisabled(false);
            try {
                world.save();
            } finally {
                world.setSavingDisabled(disabled);
            }
            // A dimension is added only after its save has succeeded.
            saved.add(Integer.valueOf(world.getDimension()));
        }
        return saved;
    }

    public static List<Integer> saveAll(final MinecraftServer server) throws MinecraftException {
        // The null check runs once, here. run calls the getter again when it executes.
        Runnable players = server.func_184103_al() == null ? null : new Runnable() {
            @Override
            public void run() {
                server.func_184103_al().func_72389_g();
            }
        };
        List<Target> worlds = new ArrayList<Target>();
        for (final WorldServer world : server.field_71305_c) {
            // Null entries are skipped and do not appear in the returned list.
            if (world != null) {
                worlds.add(new Target() {
                    @Override
                    public int getDimension() {
                        return world.field_73011_w.getDimension();
                    }

                    @Override
                    public boolean isSavingDisabled() {
                        return world.field_73058_d;
                    }

                    @Override
                    public void setSavingDisabled(boolean disabled) {
                        world.field_73058_d = disabled;
                    }

                    @Override
                    public void save() throws MinecraftException {
                        // Saves all chunks, without a progress callback.
                        world.func_73044_a(true, null);
                    }
                });
            }
        }
        return saveAll(players, worlds);
    }
}
