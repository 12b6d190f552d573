/*
 * Runs command lines through a started game as the player Dev and inspects the CommandOutcome for
 * each. It checks success, built-in tolerance of an empty selector, the failure key of an unknown
 * command, the detail of this mod's own error, and tolerance granted by a declared key set.
 */
package com.veldemex.agenttesttoolkit.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.Game;
import com.veldemex.agenttesttoolkit.bundle.CommandOutcome;

import java.util.Collections;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

class CommandRunnerTest {

    @Test
    void linesRunAsThePlayerAndFailuresAreToleratedBuiltInOrDeclared() throws Exception {
        Game game = Game.start();
        EntityPlayerMP dev = game.host.player("Dev");
        CommandRunner runner = new CommandRunner(game.host.server);

        CommandOutcome said = runner.run(dev, "say hi");
        assertTrue(said.succeeded());
        assertFalse(said.isTolerated());

        // A kill that matches no pig still counts as succeeded, flagged as tolerated built-in, and
        // it keeps the reply key it got.
        CommandOutcome noPigs = runner.run(dev, "kill @e[type=minecraft:pig]");
        assertTrue(noPigs.succeeded());
        assertTrue(noPigs.isToleratedBuiltIn());
        assertEquals("commands.generic.selector.notFound", noPigs.getKey());

        CommandOutcome unknown = runner.run(dev, "bogus");
        assertFalse(unknown.succeeded());
        assertEquals("commands.generic.notFound", unknown.getKey());

        // The mod's own refusal is carried as the outcome detail and also printed to the host
        // output.
        CommandOutcome own = runner.run(dev, "devtool bogus");
        assertFalse(own.succeeded());
        assertEquals("[DevToolkit] Unknown subcommand 'bogus'.", own.getDetail());
        assertTrue(game.host.output.stream().anyMatch(line -> line.contains("[DevToolkit] Unknown subcommand 'bogus'.")));

        // Naming the key in the declared set makes the same failure tolerated, but not built-in.
        CommandOutcome declared = runner.run(dev, "devtool bogus", Collections.singleton("devtool.unknownSubcommand"));
        assertTrue(declared.isTolerated() && !declared.isToleratedBuiltIn());
    }
}
