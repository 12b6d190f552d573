package com.veldemex.agenttesttoolkit.scenario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The decisions of one diagnostic step, frozen to disk: which bundle comes
 * next and which hash it must carry, plus the minimum fixture identity a new
 * set needs in order to act on it later.
 */
public final class ScenarioCheckpoint {

    /**
     * The schema version this build reads and writes. A stored record with any
     * other version is refused instead of misread.
     */
    public static final int SCHEMA_VERSION = 1;

    private final String scenarioId;
    private final String session;
    private final String nextBundle;
    private final String nextHash;
    private final String operatorUuid;
    private final String operatorName;
    private final boolean expectFatalStop;
    private final long createdTick;
    private final List<Fixture> fixtures;

    public ScenarioCheckpoint(String scenarioId, String session, String nextBundle, String nextHash,
                              String operatorUuid, String operatorName, boolean expectFatalStop,
                              long createdTick, List<Fixture> fixtures) {
        // The three fields refusalFor and the stored record depend on must be non-empty. A stored
        // record missing any of them reads back as empty, so this throw is what makes the storage
        // mark it corrupt.
        if (scenarioId == null || scenarioId.isEmpty()
                || nextBundle == null || nextBundle.isEmpty()
                || nextHash == null || nextHash.isEmpty()) {
            throw new IllegalArgumentException("scenarioId, nextBundle and nextHash are required");
        }
        this.scenarioId = scenarioId;
        // Session and operator fields may be null. Storage writes null as an empty string and
        // reads an empty string back as null, so the two are not told apart after a save.
        this.session = session;
        this.nextBundle = nextBundle;
        this.nextHash = nextHash;
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.expectFatalStop = expectFatalStop;
        this.createdTick = createdTick;
        // The list is copied, so later changes to the caller's list do not reach the checkpoint. A
        // null list becomes empty, and getFixtures returns a list that cannot be modified.
        this.fixtures = Collections.unmodifiableList(
                new ArrayList<Fixture>(fixtures == null ? Collections.<Fixture>emptyList() : fixtures));
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public String getSession() {
        return session;
    }

    public String getNextBundle() {
        return nextBundle;
    }

    public String getNextHash() {
        return nextHash;
    }

    public String getOperatorUuid() {
        return operatorUuid;
    }

    public String getOperatorName() {
        return operatorName;
    }

    /** Whether the expected outcome is a fatal stop. */
    public boolean isExpectFatalStop() {
        return expectFatalStop;
    }

    public long getCreatedTick() {
        return createdTick;
    }

    public List<Fixture> getFixtures() {
        return fixtures;
    }

    /**
     * The reason a bundle offered now may not run under this scenario, or null
     * when it may. Wrong name is checked first, then changed hash.
     */
    public String refusalFor(String offeredBundle, String offeredHash) {
        // nextBundle is never null here, so a null offered name is refused as wrongBundle rather
        // than throwing. A different bundle carrying the same hash also reports wrongBundle.
        if (!nextBundle.equals(offeredBundle)) {
            return "wrongBundle";
        }
        if (!nextHash.equals(offeredHash)) {
            return "changedHash";
        }
        // Only an exact match of both name and hash lets the bundle run.
        return null;
    }

    /**
     * The minimum a fixture needs to exist again so the next bundle can act on
     * it.
     */
    public static final class Fixture {

        /**
         * When the fixture's place was unknown at checkpoint time, all four coordinates are
         * written as 0.
         */
        public final String handle;
        public final String uuid;
        public final int dimension;
        public final int x;
        public final int y;
        public final int z;

        public Fixture(String handle, String uuid, int dimension, int x, int y, int z) {
            this.handle = handle;
            this.uuid = uuid;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
