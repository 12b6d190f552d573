package com.veldemex.agenttesttoolkit.client;

/**
 * What is reported for whether a key press's activation was taken:
 * "true", "false", or "unknown" when it could not be read.
 */
final class PressTaken {

    static final String UNKNOWN = "unknown";

    private PressTaken() { }

    /**
     * @param readable whether both reads were made
     * @param takenByEvent an event for the key saw it taken
     * @param before the key's expected press count
     * @param after the key's press count now
     * @param handActive the hand is active now
     */
    static String taken(boolean readable, boolean takenByEvent, int before, int after,
                        boolean handActive) {
        if (!readable) return UNKNOWN;
        // A press seen taken by an event wins over the counts.
        if (takenByEvent) return "true";
        // A drop in press count counts only while the hand is not active. An equal or higher count
        // reads "false".
        boolean countTaken = after < before && !handActive;
        return String.valueOf(countTaken);
    }
}
