/*
 * Checks two rule sets without a running game. ClientStepRoute.of turns a space-split client step
 * into the message it travels on, along with its wait and screen parts. ClientRequestGate maps a
 * route's gateStep to the lowest client version that can carry it, and to the first refusal that a
 * set of facts triggers. Every case goes through route on a literal step line, so parsing and
 * gating are exercised together.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import org.junit.jupiter.api.Test;

/** How a client step is sorted onto its message and which client versions and facts let it go. */
class ClientStepRulesTest {

    /**
     * The line is split on single spaces only, so each step here uses one space between words; an
     * unknown or contradictory step makes ClientStepRoute.of return null.
     */
    private static ClientStepRoute route(String line) {
        return ClientStepRoute.of(line.split(" "));
    }

    @Test
    void stepsSortOntoTheirMessage() {
        assertEquals(ClientStepRoute.Message.SCREEN, route("tooltip container 3").message);
        assertEquals(ClientStepRoute.Message.PLAYER_ACTION, route("tooltip 3").message);
        assertEquals(ClientStepRoute.Message.PLAYER_ACTION, route("use").message);
        // A route=queue rider moves an otherwise PLAYER_ACTION step onto INPUT, and keepHold=true
        // does the same for hold two lines below.
        assertEquals(ClientStepRoute.Message.INPUT, route("use route=queue").message);
        assertEquals(ClientStepRoute.Message.PLAYER_ACTION, route("hold use 5").message);
        assertEquals(ClientStepRoute.Message.INPUT, route("hold use 5 keepHold=true").message);
        assertEquals(ClientStepRoute.Message.LIFECYCLE, route("RECONNECT 5 logout").message);
        assertNull(route("bogus"));
        // Two wait riders on one step reject the whole step rather than one of them being picked.
        assertNull(route("screen wait=done wait=started"));
        assertEquals("use", route("hold use 5").heldInput());
        // heldInput names what the step keeps pressed: the action word for hold, the key for key
        // ... hold, and null for a plain press.
        assertEquals("key.jump", route("key key.jump hold 4").heldInput());
        assertNull(route("key key.jump press").heldInput());
        ClientStepRoute typing = route("type hello wait=done waitTicks=10");
        // The expected 15 is the written waitTicks=10 raised by 5 for the typed text hello, which
        // has five characters.
        assertEquals(15, typing.wait.getWaitTicks());
        assertEquals("hello", typing.screen.getText());
    }

    @Test
    void versionNeedsFollowTheStep() {
        // The needed version follows the options as well as the verb: route=direct lifts click to
        // hover's version, and hiding toasts in a screenshot needs a later client than hiding hud.
        assertArrayEquals(ToolkitChannel.VERSION_1_11_0, ClientRequestGate.neededVersion(route("hover 3 4").gateStep(false)));
        assertArrayEquals(ToolkitChannel.VERSION_1_11_0, ClientRequestGate.neededVersion(route("click slot 3 route=direct").gateStep(false)));
        assertArrayEquals(ToolkitChannel.VERSION_1_9_0, ClientRequestGate.neededVersion(route("click slot 3").gateStep(false)));
        assertArrayEquals(ToolkitChannel.VERSION_1_7_0, ClientRequestGate.neededVersion(route("drop").gateStep(false)));
        assertArrayEquals(ToolkitChannel.VERSION_1_8_0, ClientRequestGate.neededVersion(route("drop screenshot=a screenshotHide=hud").gateStep(false)));
        assertArrayEquals(ToolkitChannel.VERSION_1_9_0, ClientRequestGate.neededVersion(route("drop screenshot=a screenshotHide=toasts").gateStep(false)));
        assertArrayEquals(ToolkitChannel.VERSION_1_5_0, ClientRequestGate.neededVersion(route("quit").gateStep(false)));
        assertArrayEquals(ToolkitChannel.VERSION_1_7_0, ClientRequestGate.neededVersion(route("reconnect logout").gateStep(true)));
        // close asks for no later client, so it resolves to FIRST_VERSION, which the 1.4.0 client
        // in the last refusal case still meets.
        assertEquals(ClientRequestGate.FIRST_VERSION, ClientRequestGate.neededVersion(route("close").gateStep(false)));
    }

    @Test
    void refusalsComeInTheirOrder() {
        ClientRequestGate.Step hover = route("hover 3 4").gateStep(false);
        ClientRequestGate.Step respawn = route("respawn").gateStep(false);
        ClientRequestGate.Step quit = route("quit").gateStep(false);
        // dead and busy are both true here, yet NO_CLIENT wins because speaks is false.
        assertEquals(ClientRequestGate.Refusal.NO_CLIENT, ClientRequestGate.refusal(hover, facts(true, true, false, true, "1.11.0")));
        // For hover, a client that is both too old and not allowed gets CLIENT_TOO_OLD; for quit
        // below, allowed=false with an old version gives NOT_ALLOWED instead.
        assertEquals(ClientRequestGate.Refusal.CLIENT_TOO_OLD, ClientRequestGate.refusal(hover, facts(false, false, true, false, "1.10.0")));
        assertEquals(ClientRequestGate.Refusal.NOT_ALLOWED, ClientRequestGate.refusal(hover, facts(false, false, true, null, null)));
        assertEquals(ClientRequestGate.Refusal.BUSY, ClientRequestGate.refusal(hover, facts(true, true, true, true, "1.11.0")));
        // use is refused while dead, but keys passes with the same facts.
        assertEquals(ClientRequestGate.Refusal.DEAD, ClientRequestGate.refusal(route("use").gateStep(false), facts(true, false, true, true, "1.11.0")));
        assertNull(ClientRequestGate.refusal(route("keys").gateStep(false), facts(true, false, true, true, "1.11.0")));
        // For respawn, a living player gets NOT_DEAD even though speaks is false and busy is true;
        // once dead, BUSY is what remains.
        assertEquals(ClientRequestGate.Refusal.NOT_DEAD, ClientRequestGate.refusal(respawn, facts(false, true, false, null, null)));
        assertEquals(ClientRequestGate.Refusal.BUSY, ClientRequestGate.refusal(respawn, facts(true, true, false, null, null)));
        assertEquals(ClientRequestGate.Refusal.NOT_ALLOWED, ClientRequestGate.refusal(quit, facts(false, false, true, false, "1.4.0")));
        assertEquals(ClientRequestGate.Refusal.CLIENT_TOO_OLD, ClientRequestGate.refusal(quit, facts(false, false, true, true, "1.4.0")));
        assertNull(ClientRequestGate.refusal(route("close").gateStep(false), facts(false, false, true, true, "1.4.0")));
    }

    /**
     * The arguments are in the Facts constructor's order: dead, busy, speaks, allowed, version;
     * allowed is a boxed Boolean so that cases can pass null.
     */
    private static ClientRequestGate.Facts facts(boolean dead, boolean busy, boolean speaks, Boolean allowed,
            String version) {
        return new ClientRequestGate.Facts(dead, busy, speaks, allowed, version);
    }
}
