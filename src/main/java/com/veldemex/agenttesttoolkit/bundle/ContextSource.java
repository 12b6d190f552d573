package com.veldemex.agenttesttoolkit.bundle;

import com.veldemex.agenttesttoolkit.logging.RecordContext;

/** Supplies the current {@link RecordContext} snapshot to the dispatcher. */
public interface ContextSource {
    /**
     * Implementations return whichever RecordContext snapshot applies when the dispatcher calls.
     */
    RecordContext.Snapshot snapshot();
}
