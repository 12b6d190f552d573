/*
 * Holds process-wide toolkit state in static fields. The single references are volatile and
 * replaced whole without a lock, so each read sees the latest write, but two reads in a row may
 * fall on either side of a change. The three fixture maps are guarded together by the class
 * monitor. Through these methods a handle is never live in FIXTURES and cleared in CLEARED at the
 * same time. PLACES is keyed by uuid and is emptied only by clearFixtures.
 */
package com.veldemex.agenttesttoolkit.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The toolkit's live state, shared by commands, listeners and the inbox: the active session, the
 * bound operator, the current world, a pending rejoin and the session's fixtures. Thread-safe;
 * nothing here survives a restart (scenario checkpoints restore what must).
 */
public final class ToolkitState {

    /** The last known place of a fixture entity. */
    public static final class FixturePlace {
        public final int dimension;
        public final int x;
        public final int y;
        public final int z;

        FixturePlace(int dimension, int x, int y, int z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private static volatile DiagnosticSession activeSession;
    private static volatile OperatorBinding operator;
    private static volatile String currentWorldKey;
    private static volatile PendingRejoin pendingRejoin;

    /** Handle to entity uuid, in claim order. Guarded by the class lock, as are the maps below. */
    private static final Map<String, String> FIXTURES = new LinkedHashMap<String, String>();
    /** Handle to the uuid it had when it was cleared. */
    private static final Map<String, String> CLEARED = new HashMap<String, String>();
    /** Entity uuid to its last known place. */
    private static final Map<String, FixturePlace> PLACES = new HashMap<String, FixturePlace>();

    private ToolkitState() {
    }

    public static DiagnosticSession getActiveSession() {
        return activeSession;
    }

    public static boolean hasActiveSession() {
        return activeSession != null;
    }

    /** Sets or (with null) ends the active session; see {@code session.SessionManager}. */
    public static void setActiveSession(DiagnosticSession session) {
        activeSession = session;
    }

    public static OperatorBinding getOperator() {
        return operator;
    }

    public static void setOperator(OperatorBinding binding) {
        operator = binding;
    }

    /** @return the {@code seed:folder} key of the world loaded last, or null before one loads */
    public static String getCurrentWorldKey() {
        return currentWorldKey;
    }

    public static void setCurrentWorldKey(String key) {
        currentWorldKey = key;
    }

    public static PendingRejoin getPendingRejoin() {
        return pendingRejoin;
    }

    public static void setPendingRejoin(PendingRejoin rejoin) {
        pendingRejoin = rejoin;
    }

    public static void clearPendingRejoin() {
        pendingRejoin = null;
    }

    /** @return a copy of the handle-to-uuid map, in claim order */
    public static synchronized Map<String, String> getFixtures() {
        // The copy is taken under the lock, so a caller can iterate it while other threads claim
        // or clear fixtures.
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(FIXTURES));
    }

    /** @return the uuid claimed under {@code handle}, or null */
    public static synchronized String getFixtureUuid(String handle) {
        return FIXTURES.get(handle);
    }

    /** @return the uuid {@code handle} had when it was last cleared, or null */
    public static synchronized String getClearedFixtureUuid(String handle) {
        return CLEARED.get(handle);
    }

    /** Claims {@code handle} for {@code uuid}; a handle claimed again keeps its place in order. */
    public static synchronized void putFixture(String handle, String uuid) {
        FIXTURES.put(handle, uuid);
        // Dropping the cleared entry keeps the handle out of CLEARED, so getClearedFixtureUuid
        // returns null after a re-claim.
        CLEARED.remove(handle);
    }

    /** Drops the live claim but remembers its uuid for {@link #getClearedFixtureUuid}. */
    public static synchronized void clearFixture(String handle) {
        // Clearing an unclaimed handle changes nothing and keeps any older cleared uuid, so
        // clearing twice keeps the first.
        String uuid = FIXTURES.remove(handle);
        if (uuid != null) {
            CLEARED.put(handle, uuid);
        }
    }

    /** Forgets {@code handle} entirely, cleared uuid included. */
    public static synchronized void removeFixture(String handle) {
        // The uuid's place stays in PLACES; only clearFixtures drops places.
        FIXTURES.remove(handle);
        CLEARED.remove(handle);
    }

    public static synchronized FixturePlace getFixturePlace(String uuid) {
        return PLACES.get(uuid);
    }

    public static synchronized void putFixturePlace(String uuid, int dimension, int x, int y, int z) {
        // Overwrites any earlier place for the same uuid, keeping only the latest.
        PLACES.put(uuid, new FixturePlace(dimension, x, y, z));
    }

    /** Forgets every fixture, cleared handles and places included: they belong to one session. */
    public static synchronized void clearFixtures() {
        // All three maps are emptied under one lock, so no reader sees a partial clear.
        FIXTURES.clear();
        CLEARED.clear();
        PLACES.clear();
    }
}
