/*
 * Drives the scenario lock and corruption rules on a freshly started test game. A checkpoint
 * stores the bundle expected next, and decide compares a later bundle against it: null when no
 * checkpoint exists, an unrefused answer for the same content, and the refusal "changedHash" for
 * the same name with other steps. The second test plants stored scenario data that cannot be read.
 * It then checks that the abandon subcommand clears the corrupt state and still reports the
 * abandonment to the player.
 */
package com.veldemex.agenttesttoolkit.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.bundle.BundleDefinition;
import com.veldemex.agenttesttoolkit.command.sub.ScenarioSubCommand;
import com.veldemex.agenttesttoolkit.logging.RecordContext;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class ScenariosTest {

    /**
     * Wraps the comma-separated step literals in a JSON steps array and parses it as UTF-8, so
     * "\"say b\"" becomes {"steps": ["say b"]}.
     */
    private static BundleDefinition bundle(String name, String steps) {
        return BundleDefinition.parse(name, ("{\"steps\": [" + steps + "]}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void lockRefusesAChangedFileAndLetsTheExpectedOneRun() throws Exception {
        MinecraftServer server = Game.start().host.server;
        BundleDefinition next = bundle("partB", "\"say b\"");
        // Before any checkpoint exists there is nothing to enforce, so decide answers null rather
        // than a decision.
        assertNull(Scenarios.decide(server, next));

        Scenarios.checkpoint(server, "s1", next, true, RecordContext.Snapshot.NONE);
        assertFalse(Scenarios.decide(server, next).isRefused());
        // Same name, one step changed from "say b" to "say c": the content differs, so the refusal
        // key is changedHash.
        assertEquals("changedHash", Scenarios.decide(server, bundle("partB", "\"say c\"")).refusal);
    }

    @Test
    void abandoningACorruptCheckpointReportsItCleared() throws Exception {
        Game game = Game.start();
        MinecraftServer server = game.host.server;
        NBTTagCompound unreadable = new NBTTagCompound();
        // The compound claims presence but carries schema version 99, which isCorrupt is expected
        // to flag once the storage has taken it in.
        unreadable.func_74757_a("present", true);
        unreadable.func_74768_a("schemaVersion", 99);
        ScenarioStorage.get(server.func_71218_a(0)).func_76184_a(unreadable);
        assertTrue(Scenarios.isCorrupt(server));

        // Abandon must still work on corrupt storage: the test checks both the cleared flag and
        // the abandoned line in the host output, which also serves as the failure message.
        new ScenarioSubCommand().execute(server, game.host.player("Dev"), new String[] {"abandon", "s1"});
        assertFalse(Scenarios.isCorrupt(server));
        assertTrue(game.host.output.stream().anyMatch(line -> line.contains("Scenario 's1' abandoned.")),
                game.host.output.toString());
    }
}
