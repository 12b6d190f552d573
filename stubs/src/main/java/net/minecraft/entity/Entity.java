// Stand-in for Minecraft 1.12.2's Entity: position, identity, tags and names, with only the members
// this mod calls.
package net.minecraft.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.command.ICommandSender;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public abstract class Entity implements ICommandSender {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** world */
    public World field_70170_p;
    /** dimension */
    public int field_71093_bK;
    /** posX */
    public double field_70165_t;
    /** posY */
    public double field_70163_u;
    /** posZ */
    public double field_70161_v;
    /** rotationYaw */
    public float field_70177_z;
    /** rotationPitch */
    public float field_70125_A;
    /** isDead */
    public boolean field_70128_L;
    /** ticksExisted */
    public int field_70173_aa;

    private int entityId = NEXT_ID.getAndIncrement();
    protected UUID entityUniqueID = UUID.randomUUID();
    private final Set<String> tags = new LinkedHashSet<String>();
    private String customName = "";
    private boolean dropItemsWhenDead = true;

    public Entity(World world) {
        this.field_70170_p = world;
        if (world != null) {
            this.field_71093_bK = world.field_73011_w.getDimension();
        }
    }

    /** The entity's type name ("Pig"), used when it has no custom name. */
    protected abstract String typeName();

    /** getUniqueID */
    public UUID func_110124_au() {
        return entityUniqueID;
    }

    /** setUniqueId: a client's copy takes the identity of the server's entity. */
    public void func_184221_a(UUID uniqueId) {
        entityUniqueID = uniqueId;
    }

    /** setEntityId: a client's copy takes the number of the server's entity. */
    public void func_145769_d(int id) {
        entityId = id;
    }

    /** getCachedUniqueIdString */
    public String func_189512_bd() {
        return entityUniqueID.toString();
    }

    /** getEntityId */
    public int func_145782_y() {
        return entityId;
    }

    @Override
    public String func_70005_c_() {
        return func_145818_k_() ? customName : typeName();
    }

    /** hasCustomName */
    public boolean func_145818_k_() {
        return !customName.isEmpty();
    }

    /** getCustomNameTag */
    public String func_95999_t() {
        return customName;
    }

    /** setCustomNameTag */
    public void func_96094_a(String name) {
        customName = name;
    }

    /** getTags */
    public Set<String> func_184216_O() {
        return tags;
    }

    /** addTag: at most 1024 tags. */
    public boolean func_184211_a(String tag) {
        // A duplicate tag returns false here. Vanilla returns true for it, as long as fewer than
        // 1024 tags are held.
        return tags.size() < 1024 && tags.add(tag);
    }

    /** removeTag */
    public boolean func_184197_b(String tag) {
        return tags.remove(tag);
    }

    /** setPosition */
    public void func_70107_b(double x, double y, double z) {
        // Only the coordinates change here. Vanilla also moves the entity's bounding box to the
        // new position.
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
    }

    /** setLocationAndAngles */
    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        func_70107_b(x, y, z);
        field_70177_z = yaw;
        field_70125_A = pitch;
    }

    /** setPositionAndUpdate */
    public void func_70634_a(double x, double y, double z) {
        func_70107_b(x, y, z);
    }

    /** turn: a mouse movement turns the view, 0.15 degrees a unit; the pitch stays within straight up and down. */
    public void func_70082_c(float yaw, float pitch) {
        field_70177_z = (float) (field_70177_z + yaw * 0.15D);
        field_70125_A = (float) Math.max(-90D, Math.min(90D, field_70125_A - pitch * 0.15D));
    }

    /** getDistanceSq */
    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x;
        double dy = field_70163_u - y;
        double dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getEyeHeight */
    public float func_70047_e() {
        // A fixed 0.85 is returned here. Vanilla returns 0.85 of the entity's height.
        return 0.85F;
    }

    /** writeToNBT: position, rotation, dimension, identity, name and tags, then the subclass's own data. */
    public NBTTagCompound func_189511_e(NBTTagCompound compound) {
        // Vanilla also writes motion, fall distance, fire, air, ground state, passengers and more,
        // none of which is written here.
        NBTTagList pos = new NBTTagList();
        pos.func_74742_a(new NBTTagDouble(field_70165_t));
        pos.func_74742_a(new NBTTagDouble(field_70163_u));
        pos.func_74742_a(new NBTTagDouble(field_70161_v));
        compound.func_74782_a("Pos", pos);
        NBTTagList rotation = new NBTTagList();
        rotation.func_74742_a(new NBTTagFloat(field_70177_z));
        rotation.func_74742_a(new NBTTagFloat(field_70125_A));
        compound.func_74782_a("Rotation", rotation);
        compound.func_74768_a("Dimension", field_71093_bK);
        compound.func_74772_a("UUIDMost", entityUniqueID.getMostSignificantBits());
        compound.func_74772_a("UUIDLeast", entityUniqueID.getLeastSignificantBits());
        if (func_145818_k_()) {
            compound.func_74778_a("CustomName", customName);
        }
        if (!tags.isEmpty()) {
            NBTTagList tagList = new NBTTagList();
            for (String tag : tags) {
                tagList.func_74742_a(new NBTTagString(tag));
            }
            compound.func_74782_a("Tags", tagList);
        }
        func_70014_b(compound);
        return compound;
    }

    /** writeEntityToNBT: the subclass's own data; nothing here. */
    protected void func_70014_b(NBTTagCompound compound) {
    }

    /** setDropItemsWhenDead: whether the entity drops its items when it dies. */
    public void func_184174_b(boolean drop) {
        dropItemsWhenDead = drop;
    }

    /** isEntityAlive */
    public boolean func_70089_S() {
        return !field_70128_L;
    }

    /** setDead */
    public void func_70106_y() {
        field_70128_L = true;
    }

    /** onKillCommand */
    public void func_174812_G() {
        func_70106_y();
    }

    /** onUpdate: one tick of the entity. */
    public void func_70071_h_() {
        // Only the tick counter moves here. Vanilla's tick also handles fire, water, portals and
        // falling out of the world.
        field_70173_aa++;
    }

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return permLevel <= 2;
    }

    @Override
    public BlockPos func_180425_c() {
        return new BlockPos(field_70165_t, field_70163_u + 0.5, field_70161_v);
    }

    @Override
    public Vec3d func_174791_d() {
        return new Vec3d(field_70165_t, field_70163_u, field_70161_v);
    }

    @Override
    public World func_130014_f_() {
        return field_70170_p;
    }

    @Override
    public Entity func_174793_f() {
        return this;
    }

    @Override
    public MinecraftServer func_184102_h() {
        return field_70170_p == null ? null : field_70170_p.func_73046_m();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + func_70005_c_() + "'/" + entityId + ", x=" + field_70165_t + ", y="
                + field_70163_u + ", z=" + field_70161_v + "]";
    }
}
