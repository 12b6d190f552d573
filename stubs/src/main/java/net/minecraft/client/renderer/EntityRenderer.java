// Stand-in for Minecraft 1.12.2's EntityRenderer: of the renderer only what the game looks at: the line of sight
// from the viewer's eyes, which finds the entity (within 3 blocks) or block (within 4.5) under the crosshair.
package net.minecraft.client.renderer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

public class EntityRenderer {
    private static final double BLOCK_REACH = 4.5;
    private static final double ENTITY_REACH = 3.0;
    private static final double STEP = 0.02;

    private final Minecraft mc;
    /** The entity whose view the shader follows (none in the stand-in, which has no shaders to load). */
    private Entity shaderEntity;

    public EntityRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** getMouseOver: what the viewer looks at becomes the client's objectMouseOver. */
    public void func_78473_a(float partialTicks) {
        Entity viewer = mc.func_175606_aa();
        if (viewer == null || mc.field_71441_e == null) {
            mc.field_71476_x = null;
            return;
        }
        double yaw = Math.toRadians(viewer.field_70177_z);
        double pitch = Math.toRadians(viewer.field_70125_A);
        double lookX = -Math.sin(yaw) * Math.cos(pitch);
        double lookY = -Math.sin(pitch);
        double lookZ = Math.cos(yaw) * Math.cos(pitch);
        double eyeX = viewer.field_70165_t;
        double eyeY = viewer.field_70163_u + viewer.func_70047_e();
        double eyeZ = viewer.field_70161_v;
        BlockPos last = new BlockPos(eyeX, eyeY, eyeZ);
        for (double t = 0; t <= BLOCK_REACH; t += STEP) {
            Vec3d at = new Vec3d(eyeX + lookX * t, eyeY + lookY * t, eyeZ + lookZ * t);
            if (t <= ENTITY_REACH) {
                for (Entity entity : mc.field_71441_e.field_72996_f) {
                    if (entity != viewer && !entity.field_70128_L && inside(entity, at)) {
                        mc.field_71476_x = new RayTraceResult(entity, at);
                        return;
                    }
                }
            }
            BlockPos pos = new BlockPos(at.field_72450_a, at.field_72448_b, at.field_72449_c);
            if (!pos.equals(last)) {
                Block block = mc.field_71441_e.func_180495_p(pos).func_177230_c();
                if (block != Blocks.field_150350_a) {
                    mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.BLOCK, at, entered(last, pos), pos);
                    return;
                }
                last = pos;
            }
        }
        mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS,
                new Vec3d(eyeX + lookX * BLOCK_REACH, eyeY + lookY * BLOCK_REACH, eyeZ + lookZ * BLOCK_REACH), null,
                new BlockPos(eyeX + lookX * BLOCK_REACH, eyeY + lookY * BLOCK_REACH, eyeZ + lookZ * BLOCK_REACH));
    }

    /** The side of the block the line came in through, from the block it was in before. */
    private static EnumFacing entered(BlockPos from, BlockPos to) {
        if (from.func_177956_o() != to.func_177956_o()) {
            return from.func_177956_o() > to.func_177956_o() ? EnumFacing.UP : EnumFacing.DOWN;
        }
        if (from.func_177958_n() != to.func_177958_n()) {
            return from.func_177958_n() > to.func_177958_n() ? EnumFacing.EAST : EnumFacing.WEST;
        }
        return from.func_177952_p() > to.func_177952_p() ? EnumFacing.SOUTH : EnumFacing.NORTH;
    }

    /** Whether the point is in the entity's box: 0.6 wide and 1.8 high for a living entity, 0.25 for others. */
    private static boolean inside(Entity entity, Vec3d at) {
        double half = entity instanceof EntityLivingBase ? 0.3 : 0.125;
        double height = entity instanceof EntityLivingBase ? 1.8 : 0.25;
        return Math.abs(at.field_72450_a - entity.field_70165_t) <= half
                && Math.abs(at.field_72449_c - entity.field_70161_v) <= half
                && at.field_72448_b >= entity.field_70163_u && at.field_72448_b <= entity.field_70163_u + height;
    }

    /** loadEntityShader: the view's shader follows the entity (none to load in the stand-in). */
    public void func_175066_a(Entity entity) {
        shaderEntity = entity;
    }
}
