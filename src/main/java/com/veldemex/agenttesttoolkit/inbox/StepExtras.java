/*
 * Holds the four rider values that step parsers share, and validates them in two stages. take
 * checks and stores one key=value on its own, while isValid checks how the riders combine once
 * every word is read. ScreenOptions sends option pairs through take and rejects the line on
 * NOT_MINE or BAD. addWords appends the non-default values back in a fixed order.
 */
package com.veldemex.agenttesttoolkit.inbox;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The shared step riders — {@code delay} and the screenshot family: one parser, one renderer
 * and one validity rule for every step that carries them.
 */
final class StepExtras {

    static final String DELAY = "delay";
    static final String SCREENSHOT = "screenshot";
    static final String SCREENSHOT_DELAY = "screenshotDelay";
    static final String SCREENSHOT_HIDE = "screenshotHide";
    static final List<String> KEYS = Collections.unmodifiableList(Arrays.asList(DELAY, SCREENSHOT,
            SCREENSHOT_DELAY, SCREENSHOT_HIDE));
    static final int MAX_DELAY_TICKS = 1200;
    static final int MAX_SCREENSHOT_DELAY_TICKS = 200;
    static final Pattern SCREENSHOT_LABEL = Pattern.compile("[A-Za-z0-9_-]{1,48}");
    /**
     * Allows 0 to 9999. isValid then caps delay at 1200 and screenshotDelay at 200, so
     * "delay=1300" passes take but fails the line.
     */
    static final Pattern TICKS = Pattern.compile("(?:0|[1-9][0-9]{0,3})");

    int delay;
    String screenshot = "";
    int screenshotDelay;
    String screenshotHide = "";

    static boolean isKey(String key) {
        return KEYS.contains(key);
    }

    /**
     * TAKEN means the value was stored, NOT_MINE means the key is not a rider, and BAD means a
     * rider key had a malformed value.
     */
    enum Take { TAKEN, NOT_MINE, BAD }

    Take take(String key, String value) {
        if (DELAY.equals(key)) {
            if (!TICKS.matcher(value).matches()) {
                return Take.BAD;
            }
            delay = Integer.parseInt(value);
            return Take.TAKEN;
        }
        if (SCREENSHOT.equals(key)) {
            if (!SCREENSHOT_LABEL.matcher(value).matches()) {
                return Take.BAD;
            }
            screenshot = value;
            return Take.TAKEN;
        }
        if (SCREENSHOT_DELAY.equals(key)) {
            if (!TICKS.matcher(value).matches()) {
                return Take.BAD;
            }
            screenshotDelay = Integer.parseInt(value);
            return Take.TAKEN;
        }
        if (SCREENSHOT_HIDE.equals(key)) {
            String set = HideSet.canonical(value);
            // A null or empty canonical form rejects the value, so an empty screenshotHide field
            // always means the rider was absent.
            if (set == null || set.isEmpty()) {
                return Take.BAD;
            }
            screenshotHide = set;
            return Take.TAKEN;
        }
        return Take.NOT_MINE;
    }

    boolean isValid() {
        return isValid(delay, screenshot, screenshotDelay)
                && (screenshotHide.isEmpty() || !screenshot.isEmpty());
    }

    static boolean isValid(int delay, String screenshot, int screenshotDelay) {
        return delay >= 0 && delay <= MAX_DELAY_TICKS
                && screenshot != null && (screenshot.isEmpty()
                        || SCREENSHOT_LABEL.matcher(screenshot).matches())
                && screenshotDelay >= 0 && screenshotDelay <= MAX_SCREENSHOT_DELAY_TICKS
                && (!screenshot.isEmpty() || screenshotDelay == 0);
    }

    void addWords(List<String> words) {
        // Zero or empty values are defaults and are left out, matching what take would store for
        // an absent rider.
        if (delay != 0) {
            words.add(DELAY + '=' + delay);
        }
        if (!screenshot.isEmpty()) {
            words.add(SCREENSHOT + '=' + screenshot);
        }
        if (screenshotDelay != 0) {
            words.add(SCREENSHOT_DELAY + '=' + screenshotDelay);
        }
        if (!screenshotHide.isEmpty()) {
            words.add(SCREENSHOT_HIDE + '=' + screenshotHide);
        }
    }
}
