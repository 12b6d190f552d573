package com.veldemex.agenttesttoolkit.results;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.ExecutionSink;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Buffers records as a bundle runs and writes the result file when it ends.
 */
public final class BundleResultCollector implements ExecutionSink {

    private final File directory;

    private final String operatorAtStart;

    private final Long startedAtMillis;

    private final String world;

    private final List<LogRecord> records = new ArrayList<LogRecord>();

    /**
     * Once set, later records are dropped and later finish calls do nothing, so the result
     * reflects one run exactly once.
     */
    private boolean finished;

    /**
     * @param directory the results directory (may be {@code null} to disable files)
     */
    public BundleResultCollector(File directory) {
        this(directory, null);
    }

    /**
     * @param directory       the results directory (may be {@code null} to disable files)
     * @param operatorAtStart the bound operator when the bundle started
     */
    public BundleResultCollector(File directory, String operatorAtStart) {
        this(directory, operatorAtStart, null, null);
    }

    public BundleResultCollector(File directory, String operatorAtStart, Long startedAtMillis, String world) {
        this.directory = directory;
        this.operatorAtStart = operatorAtStart;
        this.startedAtMillis = startedAtMillis;
        this.world = world;
    }

    @Override
    public void accept(LogRecord record) {
        // Null records are ignored, and so are records that arrive after the run finished.
        if (!finished && record != null) {
            records.add(record);
        }
    }

    @Override
    public void finished(BundleExecution execution) {
        if (finished) {
            return;
        }
        finished = true;
        // With no directory no file is written, and setResultFile is never called.
        if (directory != null) {
            // setResultFile receives null when writing failed.
            execution.setResultFile(BundleResultWriter.write(directory, execution, records, operatorAtStart,
                    startedAtMillis, world));
        }
    }

    /** @return the records forwarded so far */
    public List<LogRecord> getRecords() {
        // A read-only view of the live list, so it shows records added later too.
        return Collections.unmodifiableList(records);
    }
}
