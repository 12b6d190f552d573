/*
 * Tests whether a point lies inside or on a sphere, by comparing squared distance with the squared
 * radius.
 */
package com.veldemex.agenttesttoolkit.inspect;

/**
 * The sphere test of the inspection commands: whether a point lies within a radius of a centre.
 */
public final class RadiusFilter {

    private RadiusFilter() {
    }

    /**
     * True when the Euclidean distance from the centre to the point is at most {@code radius};
     * the edge counts as inside, and a negative radius admits nothing.
     */
    public static boolean within(final double cx, final double cy, final double cz,
                                 final double x, final double y, final double z, final double radius) {
        // Squaring would make a negative radius positive, so without this check a radius of -2
        // would admit points at distance 2.
        if (radius < 0) {
            return false;
        }
        final double dx = x - cx;
        final double dy = y - cy;
        final double dz = z - cz;
        // Comparing squares needs no square root. For the point (3, 4, 0), the centre at the
        // origin and radius 5, 25 <= 25, so the point is inside.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
