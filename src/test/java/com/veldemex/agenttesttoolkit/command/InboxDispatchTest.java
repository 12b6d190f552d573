/*
 * Tests how an inbox line becomes a dispatched command. Request names reach into client steps, and
 * the "devtool" prefix is rewritten to whichever root holds this mod's command. A run counts as
 * started only if it took the completion offer. RunCompletion holds its offer across calls, so
 * each test clears it afterwards.
 */
package com.veldemex.agenttesttoolkit.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;

import java.io.File;
import java.util.Map;

import net.minecraft.command.ICommand;
import net.minecraft.command.server.CommandSay;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InboxDispatchTest {

    /**
     * A listener that does nothing. Only its presence as an offer matters to these tests.
     */
    private static final BundleExecution.CompletionListener LISTENER =
            new BundleExecution.CompletionListener() {
                @Override
                public void completed(BundleExecution execution, boolean discarded) {
                }
            };

    @AfterEach
    void clear() {
        // Takes any offer left behind so the next test starts with none.
        RunCompletion.take();
    }

    @Test
    void requestNamesReachIntoClientSteps() {
        // For client requests the name grows into the step: the player name is kept before a step,
        // while trailing options such as wait=done are dropped. "for Bob" with no step shortens to
        // "client for".
        assertEquals("client for Bob use", InboxDispatch.requestName("client",
                "devtool client for Bob use wait=done"));
        assertEquals("client screen", InboxDispatch.requestName("client", "devtool client screen"));
        assertEquals("client for", InboxDispatch.requestName("client", "devtool client for Bob"));
        assertEquals("client", InboxDispatch.requestName("client", "devtool client"));
        assertEquals("save", InboxDispatch.requestName("save", "devtool save"));
    }

    @Test
    void theLineIsRetypedThroughTheRootThisModOwns(@TempDir File saves) {
        MinecraftServer server = new MinecraftServer(saves, "world", true, null);
        Map<String, ICommand> commands = server.func_71187_D().func_71555_a();
        commands.put("devtool", new CommandSay());
        // While "devtool" maps to an unrelated command and no DevToolCommand is registered, there
        // is no owned line. Once "att" holds DevToolCommand, the line is retyped under "att". When
        // "devtool" itself maps to that same command, the line is kept as given.
        assertNull(InboxDispatch.ownedCommandLine(server, "devtool save"));
        commands.put("att", new DevToolCommand());
        assertEquals("att session start x",
                InboxDispatch.ownedCommandLine(server, "devtool session start x"));
        commands.put("devtool", commands.get("att"));
        assertEquals("devtool save", InboxDispatch.ownedCommandLine(server, "devtool save"));
    }

    @Test
    void aRunStartedOnlyWhenItTookTheOffer() {
        // With no run started the result is false. A started run that never took the offer also
        // gives false, and the offer is withdrawn. Only an offer already taken gives true.
        assertFalse(InboxDispatch.settleOffer(false));

        RunCompletion.offer(LISTENER);
        assertFalse(InboxDispatch.settleOffer(true));
        assertNull(RunCompletion.take(), "an untaken offer is withdrawn");

        RunCompletion.offer(LISTENER);
        RunCompletion.take(); // the run started and took it
        assertTrue(InboxDispatch.settleOffer(true));
    }
}
