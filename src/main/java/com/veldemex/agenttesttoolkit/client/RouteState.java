package com.veldemex.agenttesttoolkit.client;

/**
 * Latched-failure state for a route that may fail on first use. A failed route stays failed;
 * successful routes do not revalidate every event.  The failure's name is handed out only once.
 */
final class RouteState {

    /** Refusal reason while the route is failed. */
    static final String REASON_ROUTE_UNAVAILABLE = "routeUnavailable";

    private boolean failed;
    private String failure;
    private boolean failureNamed;

    /** Latch the first failure; a missing reason becomes {@code "unknown"}. */
    void fail(final String why) {
        // Only the first failure is kept, so the name reflects the first cause.
        if (!this.failed) {
            this.failed = true;
            // A null or empty reason is stored as "unknown".
            this.failure = (why == null || why.isEmpty()) ? "unknown" : why;
        }
    }

    /** Whether the route has failed. */
    boolean isFailed() {
        return this.failed;
    }

    /** The typed refusal to surface while this route is latched failed, else {@code null}. */
    String refusal() {
        return this.failed ? REASON_ROUTE_UNAVAILABLE : null;
    }

    /** The failure's name, only once, or {@code null} if not failed or already taken. */
    String takeFailureName() {
        // After the name is taken, isFailed stays true but later calls return null, so one failure
        // is named in one result only.
        if (this.failed && !this.failureNamed) {
            this.failureNamed = true;
            return this.failure;
        }
        return null;
    }

}
