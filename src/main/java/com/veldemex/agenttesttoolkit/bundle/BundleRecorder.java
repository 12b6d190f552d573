/*
 * Builds and writes a single AWAIT record from the arguments it is given; it keeps no state.
 * BundleExecution calls it when a parked wait ends, passing the step index and command line saved
 * when the wait was parked. The condition supplies its kind and optional subject, adds its own
 * fields, and adds timeout details only for a timed-out outcome.
 */
package com.veldemex.agenttesttoolkit.bundle;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

/**
 * Writes the bundle engine's records: {@code AWAIT} for every pause point, also those the await command
 * settles at once.
 */
public final class BundleRecorder {

    /** The outcome of a wait that ran out of time; its record also carries the condition's timeout details. */
    public static final String TIMED_OUT = "timedOut";

    /**
     * Only static methods; the class is never instantiated.
     */
    private BundleRecorder() {
    }

    /**
     * Writes one {@code AWAIT} record.
     *
     * @param ctx          the context to stamp the record with
     * @param bundleName   the running bundle, or {@code null} outside a bundle
     * @param hash         its hash, or {@code null} outside a bundle
     * @param stepIndex    the index of the step that asked for the wait, {@code -1} outside a bundle
     * @param command      the command line that asked for the wait
     * @param condition    the condition waited on
     * @param outcome      {@code satisfied}, {@code pending}, {@code cancelled}, {@code failed},
     *                     {@link #TIMED_OUT} or {@code stopped}
     * @param reason       why it ended so (a cancel reason or failure key), or {@code null}
     * @param elapsedTicks the ticks waited
     * @param timeoutTicks the most the wait was allowed
     */
    public static void recordAwait(RecordContext.Snapshot ctx, String bundleName, String hash, int stepIndex,
            String command, WaitCondition condition, String outcome, String reason, int elapsedTicks,
            int timeoutTicks) {
        // The record is stamped with the snapshot passed in, not one taken here, so the caller
        // decides which moment's context it carries.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.AWAIT), ctx);
        SessionStamp.apply(record);
        record.add("bundle", bundleName);
        record.add("hash", hash);
        record.add("step", stepIndex);
        record.add("command", command);
        record.add("kind", condition.kind());
        record.add("outcome", outcome);
        // The reason and subject fields are left out entirely when null, so readers of the record
        // must expect them to be absent.
        if (reason != null) {
            record.add("reason", reason);
        }
        record.add("elapsedTicks", elapsedTicks);
        record.add("timeoutTicks", timeoutTicks);
        if (condition.subject() != null) {
            record.add("subject", condition.subject());
        }
        condition.describe(record);
        // A client-step wait names its client step under step too; the index stays, the step is in command.
        record.add("step", stepIndex);
        // Timeout details are added only for a timed-out outcome and after the condition's own
        // fields.
        if (TIMED_OUT.equals(outcome)) {
            condition.describeTimeout(record);
        }
        ToolkitLog.write(record);
    }
}
