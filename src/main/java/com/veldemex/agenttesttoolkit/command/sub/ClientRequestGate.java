/*
 * Decides whether a client step may be sent to a player and, if not, which Refusal to report. A
 * caller describes the request as a Step and the player and client state as a Facts snapshot, then
 * calls refusal; a null answer means the step may go. neededVersion maps a Step to a minimum
 * toolkit version, which tooOld checks against the client's hello version. arguments turns a
 * refusal into message arguments, adding the client's version and the needed version for the two
 * version refusals.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.inbox.InputOptions;
import com.veldemex.agenttesttoolkit.inbox.PlayerActionOptions;
import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ClientRequestGate {

    /**
     * Each refusal carries a key and a message. BUSY and STEP_PENDING share one key, as do
     * NO_CLIENT and CLIENT_TOO_OLD, so only the message tells those pairs apart.
     */
    enum Refusal {
        NOT_DEAD("devtool.client.notDead", "Client respawn refused: not dead"),
        DEAD("devtool.client.dead", "Client action refused: dead"),
        BUSY("devtool.client.busy", "Client action refused: a reconnect is under way"),
        STEP_PENDING("devtool.client.busy", "Client step refused: the same step still waits for its answer"),
        NO_CLIENT("devtool.client.noClient", "Client action target has no toolkit 1.4.0 or later"),
        CLIENT_TOO_OLD("devtool.client.noClient", "Client step needs a newer toolkit on the client"),
        NOT_ALLOWED("devtool.client.notAllowed", "Client has not allowed actions");

        final String key;
        final String message;

        Refusal(String key, String message) {
            this.key = key;
            this.message = message;
        }
    }

    enum Kind {
        LIFECYCLE,
        PLAYER_ACTION,
        NEW_STEP
    }

    static final class Step {

        final String name;
        final Kind kind;
        final boolean logout;
        final String hide;
        /**
         * Only screenStep sets routeGiven, and a true value raises a NEW_STEP to the 1.11.0
         * requirement.
         */
        final boolean routeGiven;

        private Step(String name, Kind kind, boolean logout, String hide, boolean routeGiven) {
            this.name = name;
            this.kind = kind;
            this.logout = logout;
            // A null hide is stored as the empty string, so neededVersion can call isEmpty without
            // a null check.
            this.hide = hide == null ? "" : hide;
            this.routeGiven = routeGiven;
        }

        static Step lifecycle(String step, boolean logout) {
            return new Step(step, Kind.LIFECYCLE, logout, "", false);
        }

        static Step playerAction(String step, String hide) {
            return new Step(step, Kind.PLAYER_ACTION, false, hide, false);
        }

        /**
         * true maps to the "chat" hide, which needs 1.8.0; false means no hide, which needs 1.7.0.
         */
        static Step playerAction(String step, boolean hidesTheHud) {
            return playerAction(step, hidesTheHud ? "chat" : "");
        }

        static Step newStep(String step) {
            return new Step(step, Kind.NEW_STEP, false, "", false);
        }

        static Step screenStep(ScreenOptions screen) {
            return new Step(screen.getStep(), Kind.NEW_STEP, false, "",
                    !screen.getRoute().isEmpty());
        }

        /**
         * PlayerActionOptions.isStep picks the kind, so logout is used only for a lifecycle step
         * and hidesTheHud only for a player action.
         */
        static Step of(String step, boolean logout, boolean hidesTheHud) {
            return PlayerActionOptions.isStep(step)
                    ? playerAction(step, hidesTheHud) : lifecycle(step, logout);
        }
    }

    static final class Facts {

        final boolean dead;
        final boolean busy;
        final boolean speaksActions;
        /**
         * allowed has three values. Only TRUE lets a step through, and null also stops tooOld from
         * judging the version.
         */
        final Boolean allowed;
        final String helloVersion;
        final boolean stepPending;

        Facts(boolean dead, boolean busy, boolean speaksActions, Boolean allowed,
              String helloVersion) {
            // stepPending defaults to false here, so only the six-argument constructor can lead to
            // STEP_PENDING.
            this(dead, busy, speaksActions, allowed, helloVersion, false);
        }

        Facts(boolean dead, boolean busy, boolean speaksActions, Boolean allowed,
              String helloVersion, boolean stepPending) {
            this.dead = dead;
            this.busy = busy;
            this.speaksActions = speaksActions;
            this.allowed = allowed;
            this.helloVersion = helloVersion;
            this.stepPending = stepPending;
        }
    }

    /**
     * neededVersion returns this same array for lifecycle steps other than quit or logout, and
     * tooOld compares it by reference to skip the version check.
     */
    static final int[] FIRST_VERSION = {1, 4, 0};

    static final List<String> STEPS_FROM_1_11_0 = Collections.unmodifiableList(
            Arrays.asList("hover", "pointer", "type", "config"));

    private ClientRequestGate() {
    }

    /**
     * Examples: a NEW_STEP "hover" needs 1.11.0, a player action with hide "hud" needs 1.8.0, a
     * lifecycle "quit" without logout needs 1.5.0, and "respawn" gets FIRST_VERSION.
     */
    static int[] neededVersion(Step step) {
        switch (step.kind) {
            case NEW_STEP:
                return STEPS_FROM_1_11_0.contains(step.name) || step.routeGiven
                        ? ToolkitChannel.VERSION_1_11_0 : ToolkitChannel.VERSION_1_9_0;
            case PLAYER_ACTION:
                return step.hide.isEmpty() ? ToolkitChannel.VERSION_1_7_0 : hideVersion(step.hide);
            default:
                if (step.logout) {
                    return ToolkitChannel.VERSION_1_7_0;
                }
                return "quit".equals(step.name) ? ToolkitChannel.VERSION_1_5_0 : FIRST_VERSION;
        }
    }

    /**
     * Returns null for a missing hide. "chat" and "hud" need 1.8.0, and any other non-empty hide
     * needs 1.9.0.
     */
    static int[] hideVersion(String hide) {
        if (hide == null || hide.isEmpty()) {
            return null;
        }
        return "chat".equals(hide) || "hud".equals(hide)
                ? ToolkitChannel.VERSION_1_8_0 : ToolkitChannel.VERSION_1_9_0;
    }

    /**
     * Non-lifecycle steps are checked in this order: client present, version, permission, busy,
     * dead. The first failure wins. A dead player is refused only when the step needs a living
     * one, and stepPending is not checked on this path.
     */
    static Refusal refusal(Step step, Facts facts) {
        if (step.kind == Kind.LIFECYCLE) {
            return lifecycleRefusal(step, facts);
        }
        if (!facts.speaksActions) {
            return Refusal.NO_CLIENT;
        }
        if (tooOld(step, facts)) {
            return Refusal.CLIENT_TOO_OLD;
        }
        if (!Boolean.TRUE.equals(facts.allowed)) {
            return Refusal.NOT_ALLOWED;
        }
        if (facts.busy) {
            return Refusal.BUSY;
        }
        if (facts.dead && needsLivingPlayer(step)) {
            return Refusal.DEAD;
        }
        return null;
    }

    /**
     * A respawn for a living player is refused first. Busy and pending checks come before the
     * client checks, and being dead never refuses a lifecycle step.
     */
    private static Refusal lifecycleRefusal(Step step, Facts facts) {
        if ("respawn".equals(step.name) && !facts.dead) {
            return Refusal.NOT_DEAD;
        }
        if (facts.busy) {
            return Refusal.BUSY;
        }
        if (facts.stepPending) {
            return Refusal.STEP_PENDING;
        }
        if (!facts.speaksActions) {
            return Refusal.NO_CLIENT;
        }
        if (tooOld(step, facts)) {
            return Refusal.CLIENT_TOO_OLD;
        }
        if (!Boolean.TRUE.equals(facts.allowed)) {
            return Refusal.NOT_ALLOWED;
        }
        return null;
    }

    private static boolean tooOld(Step step, Facts facts) {
        int[] needed = neededVersion(step);
        if (needed == FIRST_VERSION) {
            return false;
        }
        // quit is judged only once actions are allowed; other steps are judged whenever allowed is
        // known. With allowed null, the version goes unchecked and the caller reports NOT_ALLOWED
        // instead.
        boolean judged = "quit".equals(step.name) && step.kind == Kind.LIFECYCLE
                ? Boolean.TRUE.equals(facts.allowed) : facts.allowed != null;
        // atLeast fails on a missing hello version, so a judged client that never sent one counts
        // as too old.
        return judged && !atLeast(facts.helloVersion, needed);
    }

    private static boolean needsLivingPlayer(Step step) {
        if (step.kind == Kind.PLAYER_ACTION) {
            return PlayerActionOptions.needsLivingPlayer(step.name);
        }
        // A step that is not a player action needs a living player only when both InputOptions and
        // ScreenOptions say so.
        return InputOptions.needsLivingPlayer(step.name)
                && ScreenOptions.needsLivingPlayer(step.name);
    }

    /**
     * Only the two version refusals get the extra version arguments; every other refusal gets just
     * the name.
     */
    static Object[] arguments(Refusal refusal, String name, String helloVersion, Step step) {
        if (refusal != Refusal.NO_CLIENT && refusal != Refusal.CLIENT_TOO_OLD) {
            return new Object[]{name};
        }
        return versionArguments(name, helloVersion, neededVersion(step), "this step");
    }

    static Object[] versionArguments(String name, String helloVersion, int[] needed, String what) {
        // Example: name "p1", no hello version, needed 1.9.0 gives "p1 (client toolkit none, this
        // step needs …)", with the needed version as ToolkitChannel.versionText prints it. The
        // text is followed by "none" and that version text as separate arguments.
        String has = helloVersion == null || helloVersion.isEmpty() ? "none" : helloVersion;
        String needs = ToolkitChannel.versionText(needed);
        return new Object[]{name + " (client toolkit " + has + ", " + what + " needs "
                + needs + ")", has, needs};
    }

    private static boolean atLeast(String version, int[] minimum) {
        return version != null && ToolkitChannel.atLeast(version, minimum);
    }
}
