// Stand-in for Minecraft 1.12.2's RayTraceResult: what a line of sight hit: nothing, a block (with the side it
// entered), or an entity.
package net.minecraft.util.math;

import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;

public class RayTraceResult {
    public enum Type {
        MISS, BLOCK, ENTITY
    }

    /** typeOfHit */
    public Type field_72313_a;
    /** sideHit */
    public EnumFacing field_178784_b;
    /** entityHit */
    public Entity field_72308_g;
    private final BlockPos blockPos;

    /**
     * hitVec is dropped here, while the game keeps it in the result's hitVec field.
     */
    public RayTraceResult(Type type, Vec3d hitVec, EnumFacing side, BlockPos pos) {
        this.field_72313_a = type;
        this.field_178784_b = side;
        this.blockPos = pos;
    }

    public RayTraceResult(Entity entity, Vec3d hitVec) {
        this(Type.ENTITY, hitVec, null, new BlockPos(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v));
        this.field_72308_g = entity;
    }

    /** getBlockPos */
    public BlockPos func_178782_a() {
        return blockPos;
    }
}
