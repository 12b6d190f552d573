package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.scenario.ScenarioCheckpoint;
import com.veldemex.agenttesttoolkit.session.SessionManager;
import com.veldemex.agenttesttoolkit.state.DiagnosticSession;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.util.UUID;

/**
 * Re-establishes a {@link ScenarioCheckpoint} in the live session: the
 * session, the operator binding and the fixture→place mapping.
 */
public final class ScenarioResume {

    private ScenarioResume() {
    }

    /**
     * Re-binds the operator and restores the fixture→place map.
     *
     * @return the number of fixtures restored.
     */
    public static int restore(ScenarioCheckpoint checkpoint, RecordContext.Snapshot context) {
        // The session must exist before an operator can bind; start it under
        // the checkpoint's name unless it is already the active one.
        DiagnosticSession active = ToolkitState.getActiveSession();
        // A checkpoint with no session name leaves the current session untouched. A different
        // active session is replaced by starting the named one.
        if (checkpoint.getSession() != null
                && (active == null || !active.getName().equals(checkpoint.getSession()))) {
            SessionManager.start(checkpoint.getSession(), context);
        }
        // Rebind the operator before restoring the place map; skip it when this
        // UUID is already the bound operator.
        if (checkpoint.getOperatorUuid() != null && ToolkitState.hasActiveSession()) {
            // Throws IllegalArgumentException when the stored UUID is not a valid UUID string.
            UUID uuid = UUID.fromString(checkpoint.getOperatorUuid());
            OperatorBinding current = ToolkitState.getOperator();
            if (current == null || !current.isPlayer(uuid)) {
                SessionManager.bindOperator(uuid, checkpoint.getOperatorName(), context);
            }
        }
        int restored = 0;
        // Entries overwrite existing mappings for the same handle or UUID. Duplicates in the list
        // are each counted, so the result equals the list size.
        for (ScenarioCheckpoint.Fixture fixture : checkpoint.getFixtures()) {
            ToolkitState.putFixture(fixture.handle, fixture.uuid);
            ToolkitState.putFixturePlace(fixture.uuid, fixture.dimension,
                    fixture.x, fixture.y, fixture.z);
            restored++;
        }
        return restored;
    }
}
