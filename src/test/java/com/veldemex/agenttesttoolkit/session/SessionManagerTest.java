package com.veldemex.agenttesttoolkit.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionManagerTest {

    private final List<String> lines = new ArrayList<>();
    private final ToolkitLog.RecordListener listener = this::heard;

    private void heard(LogRecord record) {
        lines.add(record.getEventType() + " " + record.getFields());
    }

    @AfterEach
    void tearDown() {
        ToolkitLog.removeRecordListener(listener);
        SessionManager.stop(RecordContext.Snapshot.NONE, "test");
    }

    @Test
    void startReplaceBindAndStop() {
        UUID id = UUID.fromString("00000000-0000-0000-0000-000000000001");
        ToolkitState.setCurrentWorldKey("1:world");
        ToolkitLog.addRecordListener(listener);
        RecordContext.Snapshot none = RecordContext.Snapshot.NONE;

        assertFalse(SessionManager.bindOperator(id, "Dev", none));
        assertTrue(SessionManager.start("a", none));
        assertFalse(SessionManager.start("a", none));
        assertTrue(SessionManager.bindOperator(id, "Dev", none));
        ToolkitState.putFixture("cow", "u1");
        assertTrue(SessionManager.start("b", none));
        assertTrue(SessionManager.stop(none, "done"));
        assertFalse(SessionManager.stop(none, "done"));

        assertEquals(6, lines.size(), lines.toString());
        assertEquals("SESSION {session=a, action=start, name=a, worldKey=1:world}", lines.get(0));
        assertEquals("OPERATOR {session=a, action=bound, name=Dev, uuid=" + id + "}", lines.get(1));
        assertEquals("OPERATOR {session=a, action=unbound, name=Dev, uuid=" + id + ", reason=replaced}",
                lines.get(2));
        assertEquals("SESSION {session=a, action=stop, name=a, reason=replaced}", lines.get(3));
        assertEquals("SESSION {session=b, action=start, name=b, worldKey=1:world}", lines.get(4));
        assertEquals("SESSION {session=b, action=stop, name=b, reason=done}", lines.get(5));
        assertNull(ToolkitState.getOperator());
        assertNull(ToolkitState.getFixtureUuid("cow"));
    }
}
