/*
 * Tags a record with the active session's name, read at the moment of the call; with no session it
 * adds nothing, so a record stamped before a session ends keeps the old name.
 */
package com.veldemex.agenttesttoolkit.state;

import com.veldemex.agenttesttoolkit.logging.LogRecord;

/** Marks records with the active diagnostic session. */
public final class SessionStamp {

    private SessionStamp() {
    }

    /** Adds {@code session} (the active session's name) while a session is active. */
    public static void apply(LogRecord record) {
        DiagnosticSession session = ToolkitState.getActiveSession();
        if (session != null) {
            record.add("session", session.getName());
        }
    }
}
