/*
 * Covers structured logging. LogRecord collects ordered string fields for an EventType, and
 * ToolkitLog.format renders a record as one tagged line of JSON. ToolkitLog.error and write
 * deliver records to registered listeners and taps. The tests show field order and number
 * formatting, show that the toolkit recognises its own lines and logger, and show that delivery
 * stops once a listener or tap is removed.
 */
package com.veldemex.agenttesttoolkit.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ToolkitLogTest {

    @Test
    void fieldsKeepOrderNullsAndPlainKeyBesidePositions() {
        // Fields are stored as strings. The decimal 0.10000000149011612 becomes 0.1, whole doubles
        // such as 5.0 lose their fraction, and -0.00001 prints as 0 with no minus sign.
        LogRecord record = LogRecord.of(EventType.CLIENT_ACTION)
                .add("target", "block")
                .add("reason", (String) null)
                .addDecimal("radius", 0.10000000149011612)
                .add("count", 3L);
        // addBlockPos and addEntityPos append X, Y and Z fields under the given prefix, so the
        // plain target key survives beside targetX, targetY and targetZ.
        record.addBlockPos("target", 1, -2, 3);
        record.addEntityPos("pos", 5.0, 64.5, -0.00001);
        // Adding a key again replaces its value where it stands.
        record.add("reason", "late");

        assertEquals(Arrays.asList("target", "reason", "radius", "count", "targetX", "targetY", "targetZ",
                "posX", "posY", "posZ"), new ArrayList<>(record.getFields().keySet()));
        assertEquals("block", record.getFields().get("target"));
        assertEquals("-2", record.getFields().get("targetY"));
        assertEquals("0.1", record.getFields().get("radius"));
        assertEquals("5", record.getFields().get("posX"));
        assertEquals("64.5", record.getFields().get("posY"));
        assertEquals("0", record.getFields().get("posZ"));
        assertEquals("late", record.getFields().get("reason"));
    }

    @Test
    void lineIsTaggedTypedJsonWithNulls() {
        // A null field is written as JSON null, while every other value, booleans included, is
        // written as a quoted string.
        String line = ToolkitLog.format(LogRecord.of(EventType.SAVE).add("folder", (String) null).add("ok", true));
        assertEquals("[DevToolkit] SAVE {\"folder\":null,\"ok\":\"true\"}", line);
        // The toolkit's own lines never satisfy a log watch.
        assertTrue(LogLineTap.isToolkitLine(line));
        assertTrue(LogLineTap.isOwnLogger(ToolkitLog.LOGGER_NAME));
    }

    @Test
    void errorsReachListenersAndTapsOnlyWhileRegistered() {
        List<LogRecord> heard = new ArrayList<>();
        List<LogRecord> tapped = new ArrayList<>();
        ToolkitLog.RecordListener listener = heard::add;
        ToolkitLog.Tap tap = tapped::add;
        ToolkitLog.addRecordListener(listener);
        ToolkitLog.addTap(tap);
        // Removal happens in finally so that a failing call cannot leave the listener and tap
        // attached for later tests; the MARK written after removal must reach neither of them.
        try {
            ToolkitLog.error("Save failed", "disk full");
            ToolkitLog.error("Checkpoint refused");
        } finally {
            ToolkitLog.removeRecordListener(listener);
            ToolkitLog.removeTap(tap);
        }
        ToolkitLog.write(LogRecord.of(EventType.MARK));

        assertEquals(2, heard.size());
        assertEquals(heard, tapped);
        assertEquals(EventType.ERROR, heard.get(0).getEventType());
        assertEquals("Save failed", heard.get(0).getFields().get("message"));
        assertEquals("disk full", heard.get(0).getFields().get("detail"));
        // error with only a message leaves the detail field out entirely rather than storing it as
        // null.
        assertFalse(heard.get(1).getFields().containsKey("detail"));
    }
}
