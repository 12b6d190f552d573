package com.veldemex.agenttesttoolkit.inbox;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

// Parsing and validation for the step-based player actions: a step name,
// its positional words, then key=value options, each key at most once.
public final class PlayerActionOptions {
    public static final String SELECT = "select";
    public static final String USE = "use";
    public static final String ATTACK = "attack";
    public static final String HOLD = "hold";
    public static final String DROP = "drop";
    public static final String INVENTORY = "inventory";
    public static final String TOOLTIP = "tooltip";

    public static final String ADVANCED = "advanced";

    // Words the tooltip step accepts after its slot, in canonical order.
    public static final java.util.List<String> TOOLTIP_WORDS =
            java.util.Collections.unmodifiableList(java.util.Arrays.asList(
                    ADVANCED, "shift", "ctrl", "alt"));
    public static final int MAX_INVENTORY_SLOT = 40; // highest slot the tooltip step accepts
    public static final int DEFAULT_SHOW_TICKS = 20; // one second

    public static final List<String> STEPS = Collections.unmodifiableList(Arrays.asList(
            SELECT, USE, ATTACK, HOLD, DROP, INVENTORY, TOOLTIP));

    public static final int MAX_HOTBAR_SLOT = 8;
    public static final int MAX_HOLD_TICKS = 1_200; // one minute
    // The no-value markers: a real slot is >= 0 and a real duration >= 1,
    // so these are never parsed from a word.
    public static final int NO_SLOT = -1;
    public static final int NO_TICKS = 0;
    public static final String ALL = "all"; // the drop's whole-stack mode
    public static final int MAX_DELAY_TICKS = 1200;
    public static final int MAX_SCREENSHOT_DELAY_TICKS = 200;

    private static final Pattern HOTBAR_SLOT = Pattern.compile("[0-8]");
    /**
     * 0 to 40 with no leading zero: "05" and "41" are rejected.
     */
    private static final Pattern INVENTORY_SLOT = Pattern.compile("(?:[0-9]|[1-3][0-9]|40)");
    // 1 to 1200, no leading zero.
    private static final Pattern HOLD_TICKS = Pattern.compile("(?:[1-9][0-9]{0,2}|1[01][0-9]{2}|1200)");

    private final String step;
    private final int slot; // hotbar slot for select, inventory slot for tooltip
    private final String argument; // the hold's key, the drop's mode or the tooltip's words; empty otherwise
    /**
     * Not final: the showTicks option sets it after construction.
     */
    private int ticks; // the hold's duration or the tooltip's show time; NO_TICKS otherwise
    private final StepExtras extras = new StepExtras();
    public static final String OPTION_DELAY = "delay";
    public static final String OPTION_SCREENSHOT = "screenshot";
    public static final String OPTION_SCREENSHOT_DELAY = "screenshotDelay";
    public static final String OPTION_SCREENSHOT_HIDE = "screenshotHide";
    public static final String OPTION_SHOW_TICKS = "showTicks";

    private PlayerActionOptions(String step, int slot, String argument, int ticks) {
        this.step = step;
        this.slot = slot;
        this.argument = argument;
        this.ticks = ticks;
    }

    public static boolean isStep(String value) {
        return value != null && STEPS.contains(value);
    }

    public static PlayerActionOptions parse(String[] tokens) {
        if (tokens == null || tokens.length == 0 || !isStep(tokens[0])) {
            return null;
        }
        int firstOption = 0;
        // Every token before the first one holding '=' is the step or one of its words. For "hold
        // use 40 delay=5", firstOption is 3.
        while (firstOption < tokens.length && tokens[firstOption].indexOf('=') < 0) {
            firstOption++;
        }
        PlayerActionOptions parsed = parseStep(Arrays.copyOf(tokens, firstOption));
        if (parsed == null) {
            return null;
        }
        Set<String> seen = new HashSet<>();
        for (int i = firstOption; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            if (eq < 0) {
                // A word after an option fails the whole parse, e.g. "select 3 delay=2 x".
                return null;
            }
            // Split at the first '='. The value may itself contain '=', and an empty key or value
            // is not rejected here.
            String key = tokens[i].substring(0, eq);
            String value = tokens[i].substring(eq + 1);
            // A repeated key fails the parse, showTicks included.
            if (!seen.add(key)) {
                return null;
            }
            // showTicks belongs to the tooltip step itself; every other key
            // goes to the shared options.
            if (OPTION_SHOW_TICKS.equals(key) && TOOLTIP.equals(parsed.step)
                    && HOLD_TICKS.matcher(value).matches()) {
                parsed.ticks = Integer.parseInt(value);
            } else if (parsed.extras.take(key, value) != StepExtras.Take.TAKEN) {
                return null; // not taken by the shared options
            }
        }
        // Checked after every option is read, so showTicks and screenshotDelay may come in either
        // order.
        if (TOOLTIP.equals(parsed.step)
                && !screenshotFitsTooltip(parsed.ticks, parsed.extras.screenshot,
                        parsed.extras.screenshotDelay)) {
            return null; // the screenshot must be taken while the tooltip is still shown
        }
        return parsed.extras.isValid() ? parsed : null;
    }

    // The shared option rules, as StepExtras applies them.
    public static boolean isValidOptions(int delay, String screenshot, int screenshotDelay) {
        return StepExtras.isValid(delay, screenshot, screenshotDelay);
    }

    // A screenshot must come at least two ticks before the tooltip ends.
    public static boolean screenshotFitsTooltip(int showTicks, String screenshot,
            int screenshotDelay) {
        // With the default 20 show ticks, screenshotDelay may be at most 18. With showTicks 1, no
        // screenshot delay of 0 or more fits.
        return screenshot.isEmpty()
                || screenshotDelay <= showTicks - 2;
    }

    private static PlayerActionOptions parseStep(String[] tokens) {
        if (tokens.length == 0) {
            return null;
        }
        String step = tokens[0];
        if (SELECT.equals(step)) {
            if (tokens.length == 2 && HOTBAR_SLOT.matcher(tokens[1]).matches()) {
                return new PlayerActionOptions(step, Integer.parseInt(tokens[1]), "", NO_TICKS);
            }
        } else if (HOLD.equals(step)) {
            if (tokens.length == 3 && (USE.equals(tokens[1]) || ATTACK.equals(tokens[1]))
                    && HOLD_TICKS.matcher(tokens[2]).matches()) {
                return new PlayerActionOptions(step, NO_SLOT, tokens[1], Integer.parseInt(tokens[2]));
            }
        } else if (TOOLTIP.equals(step)) {
            // The slot, then any of the tooltip words, each at most once and
            // in any order.
            if (tokens.length >= 2 && INVENTORY_SLOT.matcher(tokens[1]).matches()) {
                java.util.Set<String> modifiers = new java.util.HashSet<>();
                for (int i = 2; i < tokens.length; i++) {
                    // add fails on a repeated word, so "tooltip 3 ctrl ctrl" is rejected.
                    if (!TOOLTIP_WORDS.contains(tokens[i]) || !modifiers.add(tokens[i])) {
                        return null;
                    }
                }
                // Shown for DEFAULT_SHOW_TICKS unless showTicks changes it.
                return new PlayerActionOptions(step, Integer.parseInt(tokens[1]),
                        tooltipArgument(modifiers), DEFAULT_SHOW_TICKS);
            }
        } else if (DROP.equals(step)) {
            if (tokens.length == 1) {
                return new PlayerActionOptions(step, NO_SLOT, "", NO_TICKS);
            }
            if (tokens.length == 2 && ALL.equals(tokens[1])) {
                return new PlayerActionOptions(step, NO_SLOT, ALL, NO_TICKS);
            }
        } else if (tokens.length == 1) {
            return new PlayerActionOptions(step, NO_SLOT, "", NO_TICKS);
        }
        return null;
    }

    // The given words comma-joined in TOOLTIP_WORDS order.
    private static String tooltipArgument(java.util.Set<String> modifiers) {
        StringBuilder argument = new StringBuilder();
        for (String word : TOOLTIP_WORDS) {
            if (modifiers.contains(word)) {
                // For {"ctrl","advanced"} this gives "advanced,ctrl".
                argument.append(argument.length() == 0 ? "" : ",").append(word);
            }
        }
        return argument.toString();
    }

    public static boolean advancedOf(String argument) {
        // Matches whole words only: "advancedx" does not count, and null gives false.
        return argument != null && Arrays.asList(argument.split(","))
                .contains(ADVANCED);
    }

    // The argument's modifier keys without "advanced", in canonical order.
    public static String modifierKeysOf(String argument) {
        StringBuilder keys = new StringBuilder();
        if (argument != null) {
            for (String word : argument.split(",")) {
                // Empty parts from stray commas are skipped. "advanced,shift,alt" gives
                // "shift,alt".
                if (!word.isEmpty() && !ADVANCED.equals(word)) {
                    keys.append(keys.length() == 0 ? "" : ",").append(word);
                }
            }
        }
        return keys.toString();
    }

    private static boolean isTooltipArgument(String argument) {
        if (argument.isEmpty()) {
            return true;
        }
        // split(-1) keeps empty parts, so stray commas fail the check.
        java.util.Set<String> modifiers = new java.util.LinkedHashSet<>(
                Arrays.asList(argument.split(",", -1)));
        // Comparing with the rebuilt string enforces canonical order and no repeats:
        // "ctrl,advanced" and "shift,shift" both fail.
        return TOOLTIP_WORDS.containsAll(modifiers)
                && tooltipArgument(modifiers).equals(argument);
    }

    /**
     * The ranges parseStep enforces, checked on fields that are already split out. Tooltip ticks
     * share the 1 to 1200 range of hold.
     */
    public static boolean isValid(String step, int slot, String argument, int ticks) {
        if (!isStep(step) || argument == null) {
            return false;
        }
        if (SELECT.equals(step)) {
            return slot >= 0 && slot <= MAX_HOTBAR_SLOT && argument.isEmpty() && ticks == NO_TICKS;
        }
        if (TOOLTIP.equals(step)) {
            return slot >= 0 && slot <= MAX_INVENTORY_SLOT && isTooltipArgument(argument)
                    && ticks >= 1 && ticks <= MAX_HOLD_TICKS;
        }
        // Non-slot steps must carry exactly NO_SLOT; 0 is a real slot and fails here.
        if (slot != NO_SLOT) {
            return false; // a slot belongs to select and tooltip, nowhere else
        }
        if (HOLD.equals(step)) {
            return (USE.equals(argument) || ATTACK.equals(argument))
                    && ticks >= 1 && ticks <= MAX_HOLD_TICKS;
        }
        if (DROP.equals(step)) {
            return (argument.isEmpty() || ALL.equals(argument)) && ticks == NO_TICKS;
        }
        // use, attack and inventory carry neither argument nor duration.
        return argument.isEmpty() && ticks == NO_TICKS;
    }

    // Steps that need a living player; select and inventory do not.
    public static boolean needsLivingPlayer(String step) {
        return USE.equals(step) || ATTACK.equals(step)
                || HOLD.equals(step) || DROP.equals(step) || TOOLTIP.equals(step);
    }

    public String getStep() {
        return step;
    }

    public int getSlot() {
        return slot;
    }

    public String getArgument() {
        return argument;
    }

    public int getTicks() {
        return ticks;
    }

    public int getDelay() {
        return extras.delay;
    }

    public String getScreenshot() {
        return extras.screenshot;
    }

    public int getScreenshotDelay() {
        return extras.screenshotDelay;
    }

    public String getScreenshotHide() {
        return extras.screenshotHide;
    }
}
