// Stand-in for Minecraft 1.12.2's Vec3d: only the members this mod calls.
package net.minecraft.util.math;

public class Vec3d {
    /** ZERO */
    public static final Vec3d field_186680_a = new Vec3d(0, 0, 0);

    /** x */
    public final double field_72450_a;
    /** y */
    public final double field_72448_b;
    /** z */
    public final double field_72449_c;

    public Vec3d(double x, double y, double z) {
        this.field_72450_a = x;
        this.field_72448_b = y;
        this.field_72449_c = z;
    }
}
