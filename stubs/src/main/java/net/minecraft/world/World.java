// Stand-in for Minecraft 1.12.2's World: block states and entities of one dimension, a flat world
// by default (bedrock at y 0, dirt at 1-2, grass at 3, air above), with only the members this mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.MapStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public class World {
    /** isRemote */
    public final boolean field_72995_K;
    /** provider */
    public final WorldProvider field_73011_w;
    /** loadedEntityList */
    public final List<Entity> field_72996_f = new ArrayList<Entity>();
    /** playerEntities */
    public final List<EntityPlayer> field_73010_i = new ArrayList<EntityPlayer>();

    protected final Map<BlockPos, IBlockState> blocks = new HashMap<BlockPos, IBlockState>();
    protected final Map<BlockPos, TileEntity> tileEntities = new HashMap<BlockPos, TileEntity>();
    private final GameRules gameRules;
    private final ISaveHandler saveHandler;
    private final MapStorage mapStorage;
    private final long seed;
    private long totalTime;

    public World(boolean remote, int dimension, long seed, ISaveHandler saveHandler, MapStorage mapStorage,
            GameRules gameRules) {
        this.field_72995_K = remote;
        this.field_73011_w = new WorldProvider(dimension);
        this.seed = seed;
        this.saveHandler = saveHandler;
        this.mapStorage = mapStorage;
        this.gameRules = gameRules;
    }

    /** getMinecraftServer */
    public MinecraftServer func_73046_m() {
        return null;
    }

    /** getSeed */
    public long func_72905_C() {
        return seed;
    }

    /** getTotalWorldTime */
    public long func_82737_E() {
        return totalTime;
    }

    /** The time a loaded save had reached, or, for a client's world, the server world's at the join. */
    protected void setTotalWorldTime(long time) {
        totalTime = time;
    }

    /** getGameRules */
    public GameRules func_82736_K() {
        return gameRules;
    }

    /** getSaveHandler */
    public ISaveHandler func_72860_G() {
        return saveHandler;
    }

    /** getMapStorage */
    public MapStorage func_175693_T() {
        return mapStorage;
    }

    /** getBlockState */
    public IBlockState func_180495_p(BlockPos pos) {
        IBlockState state = blocks.get(pos);
        return state != null ? state : terrain(pos.func_177956_o());
    }

    /** The flat terrain at a height. */
    protected IBlockState terrain(int y) {
        if (y == 0) {
            return Blocks.field_150357_h.func_176223_P();
        }
        if (y == 1 || y == 2) {
            return Blocks.field_150346_d.func_176223_P();
        }
        return y == 3 ? Blocks.field_150349_c.func_176223_P() : Blocks.field_150350_a.func_176223_P();
    }

    /** setBlockState */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        if (pos.func_177956_o() < 0 || pos.func_177956_o() > 255) {
            return false;
        }
        // flags is ignored here: there are no neighbour updates, client sync or light changes,
        // which the game performs according to its flag bits.
        blocks.put(pos, state);
        // The tile entity is always replaced by a new one, even when the block stays the same; the
        // game keeps the existing one then.
        tileEntities.remove(pos);
        TileEntity tile = state.func_177230_c().createTileEntity(this, state);
        if (tile != null) {
            tile.func_174878_a(pos);
            tileEntities.put(pos, tile);
        }
        // This is true even when the state is unchanged, where the game returns false.
        return true;
    }

    /** setBlockState */
    public boolean func_175656_a(BlockPos pos, IBlockState state) {
        return func_180501_a(pos, state, 3);
    }

    /** getTileEntity */
    public TileEntity func_175625_s(BlockPos pos) {
        return tileEntities.get(pos);
    }

    /** isBlockLoaded: every position within the build height is loaded in the stand-in. */
    public boolean func_175667_e(BlockPos pos) {
        return pos.func_177956_o() >= 0 && pos.func_177956_o() < 256;
    }

    /** spawnEntity */
    public boolean func_72838_d(Entity entity) {
        // A cancelled join event keeps a player out here too; the game still adds players whatever
        // the event's result.
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this))) {
            return false;
        }
        // The world and dimension are set on spawn here; in the game an entity already carries
        // them from when it was made.
        entity.field_70170_p = this;
        entity.field_71093_bK = field_73011_w.getDimension();
        field_72996_f.add(entity);
        if (entity instanceof EntityPlayer) {
            field_73010_i.add((EntityPlayer) entity);
        }
        return true;
    }

    /** removeEntity */
    public void func_72900_e(Entity entity) {
        entity.func_70106_y();
        if (entity instanceof EntityPlayer) {
            field_73010_i.remove(entity);
        }
    }

    /** getEntitiesWithinAABBExcludingEntity */
    public List<Entity> func_72839_b(Entity except, AxisAlignedBB box) {
        List<Entity> out = new ArrayList<Entity>();
        for (Entity entity : field_72996_f) {
            // Only the entity's position is tested, strictly inside the box; the game tests
            // whether its bounding box intersects, and it skips spectators.
            if (entity != except && !entity.field_70128_L
                    && box.func_72318_a(new Vec3d(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v))) {
                out.add(entity);
            }
        }
        return out;
    }

    /** getPlayerEntityByName */
    public EntityPlayer func_72924_a(String name) {
        for (EntityPlayer player : field_73010_i) {
            if (player.func_70005_c_().equals(name)) {
                return player;
            }
        }
        return null;
    }

    /** playSound: players hear it; the stand-in game has no audio, so a player's client is told its name. */
    public void func_184148_a(EntityPlayer except, double x, double y, double z, net.minecraft.util.SoundEvent sound,
            net.minecraft.util.SoundCategory category, float volume, float pitch) {
        for (EntityPlayer player : field_73010_i) {
            if (player != except) {
                player.func_146105_b(new net.minecraft.util.text.TextComponentString("(sound "
                        + sound.func_187503_a() + ")"), true);
            }
        }
    }

    /** One game tick: time advances, entities update, dead ones leave the world. */
    public void tick() {
        totalTime++;
        for (Entity entity : new ArrayList<Entity>(field_72996_f)) {
            if (!entity.field_70128_L) {
                entity.func_70071_h_();
            }
        }
        for (Iterator<Entity> it = field_72996_f.iterator(); it.hasNext();) {
            Entity entity = it.next();
            if (entity.field_70128_L) {
                it.remove();
                field_73010_i.remove(entity);
            }
        }
    }
}
