package com.veldemex.agenttesttoolkit.wait;

/**
 * Decides whether the newest client step has answered the wait that is polling it.
 *
 * <p>Pure - no clock, no world, nothing of Minecraft's - so every outcome a wait can reach can be
 * unit tested.
 *
 * <p>A {@code started} acknowledgement only means the client began the action; it satisfies a wait
 * only in {@code started} mode with no expected target.
 *
 * <p>Because an entity UUID can be recycled, the client says whether that entity is still alive in
 * the same report, and aliveness is taken from there.
 */
public final class ClientWaitDecision {

    /** The client refused, failed, or left the action. */
    public static final String KEY_ACTION_FAILED = "devtool.client.actionFailed";
    /** A bounded hold ended before its full duration. */
    public static final String KEY_RELEASED_EARLY = "devtool.client.releasedEarly";
    /** The client resolved a different target than the wait asked for. */
    public static final String KEY_WRONG_TARGET = "devtool.client.wrongTarget";
    /** Same UUID reported, but the client says the entity is dead. */
    public static final String KEY_TARGET_DEAD = "devtool.client.targetDead";
    /** The client reported failure with reason {@code noTooltip}. */
    public static final String KEY_NO_TOOLTIP = "devtool.client.noTooltip";
    /** The client reported failure with reason {@code wrongItem}. */
    public static final String KEY_WRONG_ITEM = "devtool.client.wrongItem";

    /** Failure reasons that get their own keys. */
    static final String REASON_NO_TOOLTIP = "noTooltip";
    static final String REASON_WRONG_ITEM = "wrongItem";

    /** The step's mode as the sender asked for it. */
    public static final String MODE_STARTED = "started";
    public static final String MODE_DONE = "done";

    /** A hold ran out its full time, so there was nothing left to release early. */
    static final String RELEASED_DONE = "done";

    public enum Status { SATISFIED, PENDING, FAILED }

    /** The outcome, with the failure localization key and detail when FAILED. */
    public static final class Decision {
        private static final Decision PENDING = new Decision(Status.PENDING, null, null);
        private static final Decision SATISFIED = new Decision(Status.SATISFIED, null, null);

        private final Status status;
        private final String key;
        private final String detail;

        private Decision(Status status, String key, String detail) {
            this.status = status;
            this.key = key;
            this.detail = detail;
        }

        static Decision failed(String key, String detail) {
            return new Decision(Status.FAILED, key, detail);
        }

        public Status getStatus() {
            return status;
        }

        public String getKey() {
            return key;
        }

        public String getDetail() {
            return detail;
        }
    }

    private ClientWaitDecision() {}

    /**
     * @param mode the newest step's mode, as the sender asked for it
     * @param result the client's reported result, or null while none has arrived
     * @param expectedUuid the UUID the wait expects the client to resolve, or null for self-targeting
     * @param reportedUuid the UUID the client reported, or null
     * @param alive the client's own liveness report for the reported UUID
     */
    public static Decision decide(String mode, String result, String reason, String released,
            String heldTicks, String expectedUuid, String reportedUuid, String alive) {
        // With no report yet, the wait is pending whatever the mode.
        if (result == null) {
            return Decision.PENDING;
        }
        // An empty expected UUID counts as no expectation.
        boolean expect = expectedUuid != null && !expectedUuid.isEmpty();

        // These two failure reasons get their own keys instead of the generic action failure.
        if ("failed".equals(result) && (REASON_NO_TOOLTIP.equals(reason)
                || REASON_WRONG_ITEM.equals(reason))) {
            return Decision.failed(REASON_NO_TOOLTIP.equals(reason) ? KEY_NO_TOOLTIP : KEY_WRONG_ITEM,
                    "result=" + result + words("reason", reason));
        }

        if ("refused".equals(result) || "failed".equals(result) || "left".equals(result)) {
            return Decision.failed(KEY_ACTION_FAILED, "result=" + result + words("reason", reason));
        }
        if ("started".equals(result)) {
            // With an expected target, a started report stays pending, since only a later report
            // can name the target.
            return (MODE_STARTED.equals(mode) && !expect) ? Decision.SATISFIED : Decision.PENDING;
        }
        // Any result not handled above, unrecognised ones included, is treated as a completion and
        // checked here.
        if (expect) {
            // The comparison ignores case. A missing reported UUID fails rather than waiting.
            if (reportedUuid == null || !expectedUuid.equalsIgnoreCase(reportedUuid)) {
                return Decision.failed(KEY_WRONG_TARGET, "expected=" + expectedUuid
                        + " entityUuid=" + (reportedUuid == null ? "none" : reportedUuid));
            }
            // Only the literal "false" fails; a missing alive value passes.
            if ("false".equals(alive)) {
                return Decision.failed(KEY_TARGET_DEAD,
                        "entityUuid=" + reportedUuid + " alive=false");
            }
        }
        // Only reached for results that did not fail; a rejected action is already
        // KEY_ACTION_FAILED above.
        if (released != null && !released.isEmpty() && !RELEASED_DONE.equals(released)) {
            return Decision.failed(KEY_RELEASED_EARLY, "released=" + released + words("heldTicks", heldTicks));
        }
        return Decision.SATISFIED;
    }

    private static String words(String name, String value) {
        // For example, words("reason", "busy") gives " reason=busy", while a null or empty value
        // gives "".
        return (value == null || value.isEmpty()) ? "" : (" " + name + "=" + value);
    }
}
