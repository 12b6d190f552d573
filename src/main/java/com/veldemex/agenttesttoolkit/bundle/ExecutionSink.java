package com.veldemex.agenttesttoolkit.bundle;

import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

/**
 * Log tap that is also told when a bundle execution has finished.
 */
public interface ExecutionSink extends ToolkitLog.Tap {

    /** Called when a bundle execution has finished. */
    void finished(BundleExecution execution);
}
