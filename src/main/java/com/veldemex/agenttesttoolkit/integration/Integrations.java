package com.veldemex.agenttesttoolkit.integration;

import java.util.Map;

/**
 * Holder for the optional Baubles integration. Callers must null-check the bridge, since Baubles
 * is an optional dependency.
 *
 * <p>The implementation is named only by the string {@link #BAUBLES_IMPL} and loaded
 * reflectively, so its Baubles API references are resolved only when Baubles is present.
 */
public final class Integrations {

    /** Mod id of the optional dependency. */
    public static final String BAUBLES_MOD_ID = "baubles";

    /**
     * Fully-qualified implementation class, kept as a string so it is loaded only on demand.
     */
    static final String BAUBLES_IMPL =
            "com.veldemex.agenttesttoolkit.integration.baubles.BaublesBridgeImpl";

    /**
     * Volatile because init and the test seam may swap the bridge on one thread while callers read
     * it on another; the latest assignment is seen without locking.
     */
    private static volatile BaublesBridge baubles;

    private Integrations() {
    }

    /**
     * Build the integrations present in the current environment.
     *
     * <p>A load failure of the implementation never escapes: the bridge is left {@code null} and
     * the failure's description is returned.
     *
     * @param baublesLoaded whether the Baubles mod is loaded
     * @return the load failure's description, or {@code null} when there was none
     */
    public static String init(boolean baublesLoaded) {
        // Also clears any bridge left by an earlier init or by the test seam.
        if (!baublesLoaded) {
            baubles = null;
            return null;
        }
        try {
            // ClassCastException covers a class that does not implement the bridge; LinkageError
            // covers Baubles API classes that fail to resolve while loading or initialising it.
            baubles = (BaublesBridge) Class.forName(BAUBLES_IMPL).newInstance();
            return null;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            // Cleared on failure so an earlier bridge never survives a failed reload.
            baubles = null;
            return String.valueOf(e);
        }
    }

    /**
     * @return the bridge, or {@code null} when Baubles is absent or could not be loaded
     */
    public static BaublesBridge baubles() {
        return baubles;
    }

    /**
     * Test seam: install a fake bridge, or clear it with {@code null}.
     *
     * @param bridge bridge to install, or {@code null} to clear
     */
    public static void setBaublesForTesting(BaublesBridge bridge) {
        baubles = bridge;
    }

    /**
     * Bauble type name for a slot from a type-to-valid-slots map, or {@code "unknown"} if no type
     * claims it. The first non-{@code trinket} type that claims the slot wins; {@code trinket}
     * wins only when it is the sole claim.
     *
     * @param slot 0-based bauble slot index
     * @param types type name -> its valid slot indexes
     * @return the slot's bauble type name, or {@code "unknown"}
     */
    public static String slotTypeName(int slot, Map<String, int[]> types) {
        // Example: slot 0 claimed by trinket and amulet gives amulet in either order; claimed only
        // by trinket gives trinket. Among several non-trinket claims, map iteration order decides.
        String fallback = null;
        for (Map.Entry<String, int[]> type : types.entrySet()) {
            for (int valid : type.getValue()) {
                if (valid == slot) {
                    if (!"trinket".equals(type.getKey())) {
                        return type.getKey();
                    }
                    fallback = type.getKey();
                }
            }
        }
        return fallback == null ? "unknown" : fallback;
    }
}
