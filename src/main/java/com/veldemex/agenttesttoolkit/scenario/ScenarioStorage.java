package com.veldemex.agenttesttoolkit.scenario;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraft.world.storage.MapStorage;
import net.minecraft.world.storage.WorldSavedData;

/**
 * The persisted checkpoint, stored in the save the scenario spans.
 *
 * <p>Loading never throws on a record that cannot be decoded: the record is
 * marked corrupt, the reason is kept, and the checkpoint reads as absent.
 */
public final class ScenarioStorage extends WorldSavedData {

    /**
     * This is the key the record is stored under. A save whose record used another key reads as
     * holding no checkpoint.
     */
    public static final String DATA_NAME = "devtool_scenario";

    /**
     * The tag names are the stored format. Renaming one makes existing records read as absent or
     * corrupt, so change SCHEMA_VERSION with them.
     */
    private static final String TAG_VERSION = "schemaVersion";
    private static final String TAG_PRESENT = "present";
    private static final String TAG_ID = "scenarioId";
    private static final String TAG_SESSION = "session";
    private static final String TAG_NEXT = "nextBundle";
    private static final String TAG_HASH = "nextHash";
    private static final String TAG_OP_UUID = "operatorUuid";
    private static final String TAG_OP_NAME = "operatorName";
    private static final String TAG_FATAL = "expectFatalStop";
    private static final String TAG_CREATED = "createdTick";
    private static final String TAG_FIXTURES = "fixtures";
    private static final String TAG_FX_HANDLE = "handle";
    private static final String TAG_FX_UUID = "uuid";
    private static final String TAG_FX_DIM = "dimension";
    private static final String TAG_FX_X = "x";
    private static final String TAG_FX_Y = "y";
    private static final String TAG_FX_Z = "z";

    private ScenarioCheckpoint checkpoint;
    private boolean corrupt;
    private String corruptReason;

    public ScenarioStorage() {
        super(DATA_NAME);
    }

    public ScenarioStorage(String name) {
        super(name);
    }

    /**
     * The checkpoint holder stored for this save, creating the empty holder if
     * it does not exist.
     */
    public static ScenarioStorage get(World world) {
        MapStorage storage = world.func_175693_T();

        ScenarioStorage data = (ScenarioStorage) storage.func_75742_a(ScenarioStorage.class, DATA_NAME);

        // The first access to a save with no record registers an empty holder, so later calls
        // return this same instance. Nothing here marks it dirty.
        if (data == null) {
            data = new ScenarioStorage();
            storage.func_75745_a(DATA_NAME, data);
        }

        return data;
    }

    /**
     * The stored checkpoint, or null when none is held OR the record could not
     * be read. Use isCorrupt to tell the two apart.
     */
    public ScenarioCheckpoint getCheckpoint() {
        // Both cases return null. Callers that must treat a corrupt record differently, as clear
        // does, have to ask isCorrupt first.
        return corrupt ? null : checkpoint;
    }

    /** Whether the stored record existed but could not be decoded. */
    public boolean isCorrupt() {
        return corrupt;
    }

    /** The decode failure recorded at load time, or null. */
    public String getCorruptReason() {
        return corruptReason;
    }

    /** Replaces the checkpoint and marks the world data dirty for saving. */
    public void setCheckpoint(ScenarioCheckpoint next) {
        this.checkpoint = next;
        // A write, even of null, drops the corrupt state. This is how clear replaces a record that
        // could not be read.
        this.corrupt = false;
        this.corruptReason = null;
        // This marks the holder dirty so the next save writes the new value.
        func_76185_a();
    }

    /** Reads a stored tag, or null when none was written. Throws on corruption. */
    static ScenarioCheckpoint read(NBTTagCompound nbt) {
        // The present flag is checked before the version, so a record holding no checkpoint reads
        // as absent.
        if (!nbt.func_74767_n(TAG_PRESENT)) {
            return null;
        }

        int version = nbt.func_74762_e(TAG_VERSION);

        // Any other version throws instead of being misread. Load turns the throw into a corrupt
        // state.
        if (version != ScenarioCheckpoint.SCHEMA_VERSION) {
            throw new IllegalStateException("schema version " + version
                    + ", expected " + ScenarioCheckpoint.SCHEMA_VERSION);
        }

        List<ScenarioCheckpoint.Fixture> fixtures = new ArrayList<ScenarioCheckpoint.Fixture>();
        NBTTagList list = nbt.func_150295_c(TAG_FIXTURES, 10);

        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound f = list.func_150305_b(i);
            fixtures.add(new ScenarioCheckpoint.Fixture(
                    f.func_74779_i(TAG_FX_HANDLE),
                    f.func_74779_i(TAG_FX_UUID),
                    f.func_74762_e(TAG_FX_DIM),
                    f.func_74762_e(TAG_FX_X),
                    f.func_74762_e(TAG_FX_Y),
                    f.func_74762_e(TAG_FX_Z)));
        }

        // Required fields read as empty make the constructor throw IllegalArgumentException, which
        // load records as corruption. Optional fields turn empty back into null.
        return new ScenarioCheckpoint(
                nbt.func_74779_i(TAG_ID),
                emptyToNull(nbt.func_74779_i(TAG_SESSION)),
                nbt.func_74779_i(TAG_NEXT),
                nbt.func_74779_i(TAG_HASH),
                emptyToNull(nbt.func_74779_i(TAG_OP_UUID)),
                emptyToNull(nbt.func_74779_i(TAG_OP_NAME)),
                nbt.func_74767_n(TAG_FATAL),
                nbt.func_74763_f(TAG_CREATED),
                fixtures);
    }

    /** Writes the checkpoint into the given tag and returns it. */
    static NBTTagCompound write(ScenarioCheckpoint checkpoint, NBTTagCompound nbt) {
        // The version is written even when there is no checkpoint.
        nbt.func_74768_a(TAG_VERSION, ScenarioCheckpoint.SCHEMA_VERSION);
        // With a null checkpoint only the version and this false flag are stored, which read maps
        // back to null.
        nbt.func_74757_a(TAG_PRESENT, checkpoint != null);

        if (checkpoint == null) {
            return nbt;
        }

        nbt.func_74778_a(TAG_ID, checkpoint.getScenarioId());
        // Null optional fields are stored as empty strings, and read restores them to null.
        nbt.func_74778_a(TAG_SESSION, nullToEmpty(checkpoint.getSession()));
        nbt.func_74778_a(TAG_NEXT, checkpoint.getNextBundle());
        nbt.func_74778_a(TAG_HASH, checkpoint.getNextHash());
        nbt.func_74778_a(TAG_OP_UUID, nullToEmpty(checkpoint.getOperatorUuid()));
        nbt.func_74778_a(TAG_OP_NAME, nullToEmpty(checkpoint.getOperatorName()));
        nbt.func_74757_a(TAG_FATAL, checkpoint.isExpectFatalStop());
        nbt.func_74772_a(TAG_CREATED, checkpoint.getCreatedTick());

        NBTTagList list = new NBTTagList();

        // Fixtures are written in list order, and read rebuilds them in that order.
        for (ScenarioCheckpoint.Fixture fixture : checkpoint.getFixtures()) {
            NBTTagCompound f = new NBTTagCompound();
            f.func_74778_a(TAG_FX_HANDLE, fixture.handle);
            f.func_74778_a(TAG_FX_UUID, fixture.uuid);
            f.func_74768_a(TAG_FX_DIM, fixture.dimension);
            f.func_74768_a(TAG_FX_X, fixture.x);
            f.func_74768_a(TAG_FX_Y, fixture.y);
            f.func_74768_a(TAG_FX_Z, fixture.z);
            list.func_74742_a(f);
        }

        nbt.func_74782_a(TAG_FIXTURES, list);
        return nbt;
    }

    @Override
    public void func_76184_a(NBTTagCompound nbt) {
        // Only RuntimeException is caught. That covers the version check and the constructor's
        // argument check.
        try {
            this.checkpoint = read(nbt);
            this.corrupt = false;
            this.corruptReason = null;
        } catch (RuntimeException e) {
            this.checkpoint = null;
            this.corrupt = true;
            // The reason looks like, for example, "IllegalStateException: schema version 2,
            // expected 1".
            this.corruptReason = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Override
    public NBTTagCompound func_189551_b(NBTTagCompound nbt) {
        // While corrupt, the held checkpoint is null, so this writes the record as absent.
        return write(this.checkpoint, nbt);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
