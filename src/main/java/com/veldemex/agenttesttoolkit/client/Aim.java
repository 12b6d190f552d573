package com.veldemex.agenttesttoolkit.client;

/** Pure rotation math for the camera look. */
final class Aim {

    /**
     * Mouse units per degree of rotation; for example, 30 degrees is 30 / 0.15 = 200 units.
     */
    static final double MOUSE_SCALE = 0.15;

    private Aim() {}

    /**
     * What eye rotation points at a position. An eye with no horizontal
     * distance to the target keeps its current yaw, and one standing on the
     * target also looks level.
     */
    static double[] toward(double currentYaw,
                           double eyeX, double eyeY, double eyeZ,
                           double x, double y, double z) {
        double dx = x - eyeX;
        double dy = y - eyeY;
        double dz = z - eyeZ;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +z, and a target at dx = -1, dz = 0 gives atan2(1, 0), which is 90 degrees.
        double yaw = horizontal < 1e-9 ? currentYaw : Math.toDegrees(Math.atan2(-dx, dz));
        double pitch = horizontal < 1e-9 && Math.abs(dy) < 1e-9
                ? 0.0 : Math.toDegrees(-Math.atan2(dy, horizontal));
        return new double[]{yaw, clampPitch(pitch)};
    }

    /** The turn from one yaw to another, along the shorter way around. */
    static double yawChange(double fromYaw, double toYaw) {
        // Java's % keeps the sign of the dividend, so the turn is folded into (-180, 180]. From
        // 350 to 10, -340 becomes +20.
        double change = (toYaw - fromYaw) % 360.0;
        if (change > 180.0) {
            change -= 360.0;
        } else if (change <= -180.0) {
            change += 360.0;
        }
        return change;
    }

    static double clampPitch(double pitch) {
        return Math.max(-90.0, Math.min(90.0, pitch));
    }

    /**
     * One tick's slice of the total rotation, taken as the difference between
     * consecutive fractions so the slices add up to the total.
     */
    static double step(double total, int ticks, int step) {
        // With zero or fewer ticks, the whole turn goes on step 1 instead of dividing by zero or a
        // negative count.
        if (ticks <= 1) {
            return step == 1 ? total : 0.0;
        }
        return total * step / ticks - total * (step - 1) / ticks;
    }

    static float mouseYaw(double degrees) {
        return (float) (degrees / MOUSE_SCALE);
    }

    static float mousePitch(double degrees) {
        // The sign is flipped, so positive pitch gives a negative mouse y.
        return (float) (-degrees / MOUSE_SCALE);
    }
}
