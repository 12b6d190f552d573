package com.veldemex.agenttesttoolkit.wait;

import java.util.Locale;

/**
 * Decides whether the server has the rotation or held slot a client
 * reported, and formats the details of a mismatch.
 */
public final class ServerSeenDecision {

    /** The server's state does not match the client's. */
    public static final String KEY_SERVER_MISMATCH = "devtool.client.serverMismatch";

    /** The largest difference, in degrees, still read as the same angle. */
    public static final double TOLERANCE_DEGREES = 0.5;

    private ServerSeenDecision() {
    }

    /**
     * The signed difference {@code clientYaw - serverYaw}, folded into
     * [-180, 180).
     */
    public static double yawDifference(double clientYaw, double serverYaw) {
        // Java's % keeps the dividend's sign, so delta is in (-360, 360) before folding. Client
        // 350 and server 10 give 340, then -20. Exactly 180 becomes -180.
        double delta = (clientYaw - serverYaw) % 360.0;
        if (delta >= 180.0) {
            delta -= 360.0;
        } else if (delta < -180.0) {
            delta += 360.0;
        }
        return delta;
    }

    public static boolean rotationSeen(double clientYaw, double clientPitch,
                                       double serverYaw, double serverPitch) {
        // The bound is inclusive: 0.5 apart is seen, 0.51 is not. Pitch is compared unfolded.
        return Math.abs(yawDifference(serverYaw, clientYaw)) <= TOLERANCE_DEGREES
                && Math.abs(serverPitch - clientPitch) <= TOLERANCE_DEGREES;
    }

    /** Exact: a selected slot is equal to the server's or it is not. */
    public static boolean slotSeen(int selected, int serverSlot) {
        return selected == serverSlot;
    }

    /** Parses a reported angle; null when absent, unreadable, NaN or infinite. */
    public static Double angle(String reported) {
        if (reported == null || reported.isEmpty()) {
            return null;
        }
        try {
            double value = Double.parseDouble(reported);
            // parseDouble accepts "NaN" and "Infinity". Such values could never fall within
            // tolerance.
            return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        } catch (NumberFormatException unreadable) {
            return null;
        }
    }

    /** Locale-fixed so the decimal separator is always a point. */
    public static String format(double degrees) {
        // 1.5 becomes "1.50".
        return String.format(Locale.ROOT, "%.2f", degrees);
    }

    public static String rotationDetail(Double clientYaw, Double clientPitch,
                                        double serverYaw, double serverPitch) {
        // An absent client angle is written as "none".
        return "clientYaw=" + (clientYaw == null ? "none" : format(clientYaw))
                + " clientPitch=" + (clientPitch == null ? "none" : format(clientPitch))
                + " serverYaw=" + format(serverYaw)
                + " serverPitch=" + format(serverPitch);
    }

    public static String slotDetail(int selected, int serverSlot) {
        return "slot=" + selected + " serverSlot=" + serverSlot;
    }
}
