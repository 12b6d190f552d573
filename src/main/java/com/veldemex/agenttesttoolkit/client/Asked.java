/*
 * Wraps exactly one incoming request (a player action, an input or a screen request) together with
 * its step, token, request tick, parsed flag and forwarder. Each public constructor passes its
 * request to the private constructor and then copies delay and screenshot settings into mutable
 * fields. Action requests always count as parsed; input and screen requests count as parsed only
 * when valid. Hold handling reads the input options only for parsed input requests.
 */
package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.inbox.InputOptions;
import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;
import com.veldemex.agenttesttoolkit.net.InputRequest;
import com.veldemex.agenttesttoolkit.net.PlayerActionRequest;
import com.veldemex.agenttesttoolkit.net.ScreenRequest;

/**
 * One event the client was asked to perform, bundled with its identifiers
 * and the delay and screenshot options read from it.
 */
final class Asked {

    /**
     * Only the field matching the constructor used is set; the other two stay null.
     */
    final PlayerActionRequest action;
    final InputRequest input;
    final ScreenRequest screen;

    private final String step;
    private final String token;
    private final long requestTick;
    private final boolean parsed;
    private final String forwardedBy;

    /**
     * These stay at zero and empty strings when the request was not parsed, because the options
     * are then never copied in.
     */
    private int delay;
    private String screenshot = "";
    private int screenshotDelay;
    private String screenshotHide = "";

    private Asked(PlayerActionRequest action,
                  InputRequest input,
                  ScreenRequest screen,
                  String step,
                  String token,
                  long requestTick,
                  boolean parsed,
                  String forwardedBy) {
        this.action = action;
        this.input = input;
        this.screen = screen;
        this.step = step;
        this.token = token;
        this.requestTick = requestTick;
        this.parsed = parsed;
        // A missing forwarder is kept as an empty string, so forwardedBy() never returns null.
        this.forwardedBy = forwardedBy == null ? "" : forwardedBy;
    }

    /**
     * Action requests carry their delay and screenshot settings directly rather than in an options
     * object.
     */
    Asked(PlayerActionRequest action) {
        this(action, null, null, action.getStep(), action.getToken(),
                action.getRequestTick(), true, action.getForwardedBy());
        options(action.getDelay(), action.getScreenshot(), action.getScreenshotDelay(), action.getScreenshotHide());
    }

    Asked(InputRequest input) {
        this(null, input, null, input.getStep(), input.getToken(),
                input.getRequestTick(), input.isValid(), input.getForwardedBy());
        // Options are copied only from a valid request, so an invalid input keeps no delay and no
        // screenshot.
        if (parsed) {
            InputOptions o = input.getOptions();
            options(o.getDelay(), o.getScreenshot(), o.getScreenshotDelay(), o.getScreenshotHide());
        }
    }

    Asked(ScreenRequest screen) {
        this(null, null, screen, screen.getStep(), screen.getToken(),
                screen.getRequestTick(), screen.isValid(), screen.getForwardedBy());
        if (parsed) {
            ScreenOptions o = screen.getOptions();
            options(o.getDelay(), o.getScreenshot(), o.getScreenshotDelay(), o.getScreenshotHide());
        }
    }

    private void options(int delay, String screenshot, int screenshotDelay, String screenshotHide) {
        this.delay = delay;
        this.screenshot = screenshot;
        this.screenshotDelay = screenshotDelay;
        this.screenshotHide = screenshotHide;
    }

    /**
     * Null for action and screen requests.
     */
    InputOptions options() {
        return input == null ? null : input.getOptions();
    }

    /** The screen request's options, or null when this is not a screen
     *  request. */
    ScreenOptions screenOptions() {
        return screen == null ? null : screen.getOptions();
    }

    String step() {
        return step;
    }

    String token() {
        return token;
    }

    long requestTick() {
        return requestTick;
    }

    String forwardedBy() {
        return forwardedBy;
    }

    boolean parsed() {
        return parsed;
    }

    int delay() {
        return delay;
    }

    String screenshot() {
        return screenshot;
    }

    int screenshotDelay() {
        return screenshotDelay;
    }

    String screenshotHide() {
        return screenshotHide;
    }

    /** Whether this press keeps its key held. */
    boolean keepHold() {
        // The null and parsed checks come first, so options() is never called on a non-input or
        // unparsed request.
        return input != null && parsed && options().isKeepHold();
    }

    /** How a hold event ends, resolved from its command and options. */
    HoldRelease.Ending ending() {
        // Non-input and unparsed requests pass an empty mode, leaving HoldRelease to decide from
        // the step and the parsed flag.
        String mode = input != null && parsed ? options().getMode() : "";
        return HoldRelease.ending(step, mode, keepHold(), parsed);
    }
}
