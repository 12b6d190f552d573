/*
 * Parses the words of a client step into exactly one of four outgoing message kinds and keeps the
 * parsed options alongside it. of strips the wait options first, then tries screen, input, player
 * action and lifecycle parsing in that order, so words that several parsers accept go to the first
 * one. gateStep describes the result to ClientRequestGate. waits, keptInRun and heldInput tell the
 * caller whether the run must stay open.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.inbox.ClientWaitOptions;
import com.veldemex.agenttesttoolkit.inbox.InputOptions;
import com.veldemex.agenttesttoolkit.inbox.PlayerActionOptions;
import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;
import com.veldemex.agenttesttoolkit.net.ClientActionRequest;

import java.util.Locale;

final class ClientStepRoute {

    enum Message {
        SCREEN,
        INPUT,
        PLAYER_ACTION,
        LIFECYCLE
    }

    final Message message;
    final String step;
    final ScreenOptions screen;
    final InputOptions input;
    final PlayerActionOptions action;
    final ClientWaitOptions wait;
    /**
     * Holds the step words with the wait options removed, taken from the final wait, including one
     * replaced by forTyping.
     */
    final String[] words;

    private ClientStepRoute(Message message, String step, ScreenOptions screen, InputOptions input,
                            PlayerActionOptions action, ClientWaitOptions wait) {
        this.message = message;
        this.step = step;
        this.words = wait.getWords();
        this.screen = screen;
        this.input = input;
        this.action = action;
        this.wait = wait;
    }

    /**
     * Returns null for no words, when ClientWaitOptions.split gives null, for a player action that
     * does not parse, or for a step ClientActionRequest does not accept. The first word is
     * lower-cased in a copy, so the caller's array is unchanged.
     */
    static ClientStepRoute of(String[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        String step = args[0].toLowerCase(Locale.ROOT);
        String[] words = args.clone();
        words[0] = step;
        ClientWaitOptions wait = ClientWaitOptions.split(words);
        if (wait == null) {
            return null;
        }
        words = wait.getWords();
        ScreenOptions screen = ScreenOptions.parse(words);
        if (screen != null) {
            if ("type".equals(screen.getStep())) {
                // A "type" screen step swaps in a wait sized by the number of typed units and the
                // delay.
                wait = wait.forTyping(screen.getTypeUnits(), screen.getDelay());
            }
            return new ClientStepRoute(Message.SCREEN, step, screen, null, null, wait);
        }
        InputOptions input = InputOptions.parse(words);
        if (input != null && input.travelsAsInput()) {
            return new ClientStepRoute(Message.INPUT, step, null, input, null, wait);
        }
        // Input that does not travel as input is rewritten into player action words and then
        // parsed as a player action.
        if (input != null) {
            words = input.toPlayerActionWords();
        }
        if (PlayerActionOptions.isStep(step)) {
            PlayerActionOptions action = PlayerActionOptions.parse(words);
            return action == null ? null
                    : new ClientStepRoute(Message.PLAYER_ACTION, step, null, null, action, wait);
        }
        return ClientActionRequest.isValidStep(step)
                ? new ClientStepRoute(Message.LIFECYCLE, step, null, null, null, wait) : null;
    }

    boolean waits() {
        return wait.waits();
    }

    /**
     * The run stays open while the step waits for an answer or while something is held.
     */
    boolean keptInRun() {
        return wait.waits() || heldInput() != null;
    }

    /**
     * Names what stays held: a held player action's argument, a "hold" input's mode, or the name
     * of a key in mode "hold"; otherwise null.
     */
    String heldInput() {
        if (message == Message.PLAYER_ACTION && "hold".equals(step)) {
            return action.getArgument();
        }
        if (message == Message.INPUT && "hold".equals(step)) {
            return input.getMode();
        }
        if (message == Message.INPUT && "key".equals(step)
                && "hold".equals(input.getMode())) {
            return input.getName();
        }
        return null;
    }

    /**
     * The logout flag matters only for lifecycle steps.
     */
    ClientRequestGate.Step gateStep(boolean logoutTransfersTheClient) {
        switch (message) {
            case SCREEN:
                return ClientRequestGate.Step.screenStep(screen);
            case INPUT:
                return ClientRequestGate.Step.newStep(step);
            case PLAYER_ACTION:
                return ClientRequestGate.Step.playerAction(step, action.getScreenshotHide());
            default:
                return ClientRequestGate.Step.lifecycle(step, logoutTransfersTheClient);
        }
    }
}
