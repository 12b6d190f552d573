/*
 * Owns session and operator changes. Each method reads and writes ToolkitState, then writes one
 * SESSION or OPERATOR record through ToolkitLog, stamped with the caller's snapshot and the
 * session name. All methods synchronize on the class, so these changes never interleave. start
 * calls stop, and stop calls unbindOperator, under the same reentrant lock. A replaced session
 * therefore logs OPERATOR unbound, then SESSION stop, then SESSION start.
 */
package com.veldemex.agenttesttoolkit.session;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.DiagnosticSession;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;
import com.veldemex.agenttesttoolkit.wait.OperatorCheckpoints;

import java.util.UUID;

/**
 * Starts and stops the diagnostic session and binds its operator, writing a {@code SESSION}
 * record ({@code action=start|stop}) or an {@code OPERATOR} record ({@code action=bound} with
 * {@code name}, or {@code action=unbound} with {@code reason}) for each change.
 */
public final class SessionManager {

    /** Stop reason of a session replaced by a start under another name. */
    static final String REASON_REPLACED = "replaced";

    private SessionManager() {
    }

    /**
     * Starts session {@code name} in the current world. A session with the same name is kept as
     * it is; one with another name is stopped first (reason {@value #REASON_REPLACED}).
     *
     * @return false when that session was already active
     */
    public static synchronized boolean start(String name, RecordContext.Snapshot context) {
        DiagnosticSession active = ToolkitState.getActiveSession();
        // Sessions are compared by name only, so a start with the same name in another world still
        // returns false and changes nothing.
        if (active != null && active.getName().equals(name)) {
            return false;
        }
        // Checked before stopping, so a bad name leaves the active session running.
        DiagnosticSession started = new DiagnosticSession(name, ToolkitState.getCurrentWorldKey());
        if (active != null) {
            stop(context, REASON_REPLACED);
        }
        // Set before the record is built, so SessionStamp.apply writes the new name as session.
        ToolkitState.setActiveSession(started);
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SESSION), context);
        SessionStamp.apply(record);
        record.add("action", "start");
        record.add("name", name);
        record.add("worldKey", started.getWorldKey());
        ToolkitLog.write(record);
        return true;
    }

    /**
     * Ends the active session: its operator is unbound with the same reason, its fixtures are
     * forgotten and any armed operator checkpoint is cancelled.
     *
     * @return false when no session was active
     */
    public static synchronized boolean stop(RecordContext.Snapshot context, String reason) {
        DiagnosticSession active = ToolkitState.getActiveSession();
        if (active == null) {
            return false;
        }
        // The operator is released first, so its unbound record comes before SESSION stop and
        // still carries the session name; with no operator it writes nothing.
        unbindOperator(reason, context);
        // The record is stamped before the session is cleared, so it still names the session.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.SESSION), context);
        SessionStamp.apply(record);
        record.add("action", "stop");
        record.add("name", active.getName());
        record.add("reason", reason);
        ToolkitState.setActiveSession(null);
        // Fixtures, cleared handles and places belong to the session, so the next session starts
        // with none.
        ToolkitState.clearFixtures();
        OperatorCheckpoints.reset();
        // Written after the state is cleared, so a listener reacting to the stop already sees no
        // active session.
        ToolkitLog.write(record);
        return true;
    }

    /**
     * Binds {@code uuid}/{@code name} as the session's operator, replacing any other binding.
     *
     * @return false when no session is active (an operator belongs to a session)
     */
    public static synchronized boolean bindOperator(UUID uuid, String name, RecordContext.Snapshot context) {
        if (!ToolkitState.hasActiveSession()) {
            return false;
        }
        // A second bind overwrites the first without writing an unbound record for it; only
        // unbindOperator writes unbound.
        ToolkitState.setOperator(new OperatorBinding(uuid, name));
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.OPERATOR), context);
        SessionStamp.apply(record);
        record.add("action", "bound");
        record.add("name", name);
        // uuid must be non-null, since toString is called on it.
        record.add("uuid", uuid.toString());
        ToolkitLog.write(record);
        return true;
    }

    /**
     * Releases the bound operator.
     *
     * @return false when none was bound
     */
    public static synchronized boolean unbindOperator(String reason, RecordContext.Snapshot context) {
        // Needs no active session; the record has a session field only while one is active.
        OperatorBinding bound = ToolkitState.getOperator();
        if (bound == null) {
            return false;
        }
        // Cleared before logging, so a listener that reads ToolkitState while handling the record
        // sees no operator.
        ToolkitState.setOperator(null);
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.OPERATOR), context);
        SessionStamp.apply(record);
        record.add("action", "unbound");
        record.add("name", bound.getName());
        record.add("uuid", bound.getUuid().toString());
        record.add("reason", reason);
        ToolkitLog.write(record);
        return true;
    }
}
