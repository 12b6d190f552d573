/*
 * Turns a tokenized run line into a screen-step record and renders it back. parse picks the step
 * from the head word, then readPositional fills that step's own fields and returns the index of
 * the first unread word, or -1. Every later word must be a key=value pair. readOption either
 * stores it here or passes it to the shared StepExtras instance. Fields are set in place as
 * parsing proceeds, so a parse that fails partway returns null rather than a half-filled object.
 * toWords writes the positional words first, then step-specific options, expect, route and the
 * extras, and it leaves out values that equal their defaults.
 */
package com.veldemex.agenttesttoolkit.inbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The vocabulary of screen-automation steps in {@code run} lines: a step is positional words
 * followed by {@code key=value} options, each key at most once, and any violation rejects the
 * whole line. Positional forms: {@code screen}; {@code click slot N [left|right|shift|key=1-9]};
 * {@code click at X Y [left|right]}; {@code click button <id>} or {@code click button
 * label=<text>} (a label may span several words); {@code tooltip container <slot>} followed by
 * tooltip words; {@code hover X Y}; {@code pointer park|release}; {@code scroll <amount>}
 * (nonzero, magnitude up to 50); {@code type <text>} or {@code type key=<name>}; and
 * {@code config <modid>}. Options: {@code expect=<class>} (click, scroll, hover),
 * {@code route=queue|direct} (click, type), {@code times=N} (type with a key),
 * {@code ticks=N}, {@code item=<id>|none} and {@code park=true} (hover), plus the shared
 * {@link StepExtras} riders. {@link #toWords()} renders the parsed step back in canonical form.
 */
public final class ScreenOptions {

    public static final String SCREEN = "screen";
    public static final String CLICK = "click";
    public static final String SCROLL = "scroll";
    public static final String TOOLTIP = "tooltip";
    public static final String HOVER = "hover";
    public static final String POINTER = "pointer";
    public static final String TYPE = "type";
    public static final String CONFIG = "config";
    public static final List<String> STEPS = Collections.unmodifiableList(
            Arrays.asList(SCREEN, CLICK, SCROLL, TOOLTIP, HOVER, POINTER, TYPE, CONFIG));
    public static final List<String> TYPE_KEYS = Collections.unmodifiableList(Arrays.asList("backspace",
            "delete", "enter", "escape", "tab", "left", "right", "up", "down", "home", "end"));
    public static final String CONTAINER = "container";
    public static final String SLOT = "slot";
    public static final String BUTTON = "button";
    public static final String AT = "at";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String SHIFT = "shift";
    public static final String KEY = "key";
    public static final String PARK = "park";
    public static final String RELEASE = "release";
    public static final String OPTION_EXPECT = "expect";
    public static final String OPTION_ROUTE = "route";
    public static final String ROUTE_QUEUE = "queue";
    public static final String ROUTE_DIRECT = "direct";
    public static final String OPTION_TICKS = "ticks";
    public static final String OPTION_ITEM = "item";
    public static final String OPTION_PARK = "park";
    public static final String ITEM_NONE = "none";
    public static final String OPTION_KEY = "key";
    public static final String OPTION_TIMES = "times";
    public static final String OPTION_LABEL = "label";
    public static final int MAX_SLOT = 999;
    public static final int MAX_POSITION = 8192;
    public static final int MAX_SCROLL = 50;
    public static final int MAX_LABEL = 128;
    public static final int MAX_CLASS_NAME = 200;
    public static final int DEFAULT_HOVER_TICKS = 20;
    public static final int MAX_HOVER_TICKS = 200;
    public static final int MAX_ITEM_ID = 128;
    public static final int MAX_TYPE_TEXT = 256;
    public static final int MAX_TIMES = 100;
    /**
     * No leading zeros and at most four digits, so 0 to 9999. Callers then cap the value with
     * MAX_SLOT or MAX_POSITION, and the digit limit keeps Integer.parseInt from overflowing.
     */
    private static final Pattern NUMBER = Pattern.compile("(?:0|[1-9][0-9]{0,3})");
    /**
     * Ten digits can go past int range, for example 9999999999. Readers therefore parse it as long
     * and range-check it before casting. The optional minus sign also admits -0.
     */
    private static final Pattern SIGNED_NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]{0,9})");
    /**
     * Matched against the whole word, so key=0 and key=10 do not count as hotbar keys.
     */
    private static final Pattern HOTBAR_KEY = Pattern.compile("key=[1-9]");
    private static final Pattern CLASS_NAME =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    private static final Pattern HOVER_TICKS = Pattern.compile("[1-9][0-9]{0,2}");
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern TIMES = Pattern.compile("[1-9][0-9]{0,2}");
    private static final Pattern MOD_ID = Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    /**
     * Fixed by the head word, and it decides which positional reader runs and which options
     * readOption accepts.
     */
    private final String step;
    private String target = "";
    /**
     * Stays -1 unless a tooltip or click slot step sets it.
     */
    private int slot = -1;
    /**
     * readSlotClick may set this to KEY, and then hotbarKey holds the digit; no other step reads
     * the mouse word.
     */
    private String mouse = LEFT;
    private int hotbarKey;
    private int buttonId;
    private String label = "";
    private int x;
    private int y;
    private int amount;
    private String tooltipWords = "";
    private String expect = "";
    private String route = "";
    private int ticks = DEFAULT_HOVER_TICKS;
    private String item = "";
    private boolean park;
    private String pointerAction = "";
    private String text = "";
    private String typeKey = "";
    /**
     * Can only change through times=, which readOption accepts only after a key= type step has set
     * typeKey.
     */
    private int times = 1;
    private String modId = "";
    private final StepExtras extras = new StepExtras();

    private ScreenOptions(String step) {
        this.step = step;
    }

    /** Whether the head word starts a screen step. */
    public static boolean isStep(String word) {
        return word != null && STEPS.contains(word);
    }

    /** Parses {@code words} (which must start with the step) or returns {@code null} on any
     * grammatical violation. */
    public static ScreenOptions parse(String[] words) {
        // A missing, empty or unrecognised head word rejects the line before any instance is
        // built.
        if (words == null || words.length == 0 || !isStep(words[0])) {
            return null;
        }
        ScreenOptions options = new ScreenOptions(words[0]);
        int next = options.readPositional(words);
        if (next < 0) {
            return null;
        }
        // Records each option key already read, so "delay=1 delay=2" rejects the line instead of
        // letting the last value win.
        Set<String> seen = new HashSet<>();
        for (int i = next; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            // indexOf gives -1 when there is no '=' and 0 for a word like "=x". Both reject, so
            // any positional word left over after readPositional also rejects the line.
            if (eq <= 0) {
                return null;
            }
            String key = words[i].substring(0, eq);
            // The duplicate check runs before the value is read, so a repeated key rejects the
            // line even when both values are valid.
            if (!seen.add(key) || !options.readOption(key, words[i].substring(eq + 1))) {
                return null;
            }
        }
        // Rules that span several riders are checked only after every option is read, because
        // screenshotHide or screenshotDelay may appear before screenshot.
        return options.extras.isValid() ? options : null;
    }

    private int readPositional(String[] words) {
        if (SCREEN.equals(step)) {
            return 1; // exactly the step word
        }
        if (TYPE.equals(step)) {
            return readType(words);
        }
        if (CONFIG.equals(step)) {
            // config takes exactly one mod id word, 1 to 64 characters; anything after it must be
            // an option.
            if (words.length < 2 || !MOD_ID.matcher(words[1]).matches()) {
                return -1;
            }
            modId = words[1];
            return 2;
        }
        if (POINTER.equals(step)) {
            if (words.length < 2 || !(PARK.equals(words[1]) || RELEASE.equals(words[1]))) {
                return -1;
            }
            pointerAction = words[1];
            return 2;
        }
        if (HOVER.equals(step)) {
            if (words.length < 3 || !NUMBER.matcher(words[1]).matches()
                    || !NUMBER.matcher(words[2]).matches()) {
                return -1;
            }
            x = Integer.parseInt(words[1]);
            y = Integer.parseInt(words[2]);
            // NUMBER allows up to 9999, so the tighter position cap is applied here; "hover 9000
            // 10" gives -1.
            return x <= MAX_POSITION && y <= MAX_POSITION ? 3 : -1;
        }
        if (SCROLL.equals(step)) {
            if (words.length < 2 || !SIGNED_NUMBER.matcher(words[1]).matches()) {
                return -1;
            }
            // Parsed as long because SIGNED_NUMBER admits ten digits. "scroll -7" stores -7, while
            // "scroll 0" and "scroll 51" reject.
            long value = Long.parseLong(words[1]);
            if (value == 0 || Math.abs(value) > MAX_SCROLL) {
                return -1;
            }
            amount = (int) value;
            return 2;
        }
        if (TOOLTIP.equals(step)) {
            if (words.length < 3 || !CONTAINER.equals(words[1]) || !isSlot(words[2])) {
                return -1;
            }
            slot = Integer.parseInt(words[2]);
            // Tooltip words are consumed while they belong to PlayerActionOptions.TOOLTIP_WORDS. A
            // repeat rejects the line, and the first other word ends the list and goes to the
            // option loop.
            Set<String> given = new HashSet<>();
            int next = 3;
            while (next < words.length && PlayerActionOptions.TOOLTIP_WORDS.contains(words[next])) {
                if (!given.add(words[next])) {
                    return -1;
                }
                next++;
            }
            // Walks TOOLTIP_WORDS rather than the input, so words given in any order come out in
            // that list's order, joined by commas.
            StringBuilder out = new StringBuilder();
            for (String word : PlayerActionOptions.TOOLTIP_WORDS) {
                if (given.contains(word)) {
                    out.append(out.length() == 0 ? "" : ",").append(word);
                }
            }
            tooltipWords = out.toString(); // canonical order, so re-serialization is stable
            return next;
        }
        // Every other step in STEPS is handled above, so only click reaches this point; it needs
        // at least a target word.
        if (words.length < 2) {
            return -1;
        }
        // Stored before it is checked, so an unknown target still ends in -1 below.
        target = words[1];
        if (SLOT.equals(target)) {
            return readSlotClick(words);
        }
        if (BUTTON.equals(target)) {
            return readButton(words);
        }
        if (AT.equals(target)) {
            if (words.length < 4 || !NUMBER.matcher(words[2]).matches()
                    || !NUMBER.matcher(words[3]).matches()) {
                return -1;
            }
            x = Integer.parseInt(words[2]);
            y = Integer.parseInt(words[3]);
            if (x > MAX_POSITION || y > MAX_POSITION) {
                return -1;
            }
            // An optional fifth word sets the button. Unlike a slot click, shift is not accepted
            // here, and any other fifth word is left for the option loop.
            if (words.length > 4 && (LEFT.equals(words[4]) || RIGHT.equals(words[4]))) {
                mouse = words[4];
                return 5;
            }
            return 4;
        }
        return -1;
    }

    private int readType(String[] words) {
        if (words.length < 2) {
            return -1;
        }
        // The key= form takes one named key and nothing else positional, and it is the only form
        // that later accepts times=.
        if (words[1].startsWith(OPTION_KEY + '=')) {
            String name = words[1].substring(OPTION_KEY.length() + 1);
            if (!TYPE_KEYS.contains(name)) {
                return -1;
            }
            typeKey = name;
            return 2;
        }
        // Text is rest-of-line: trailing route= and rider words are left to the option loop,
        // everything before them is the text.
        int end = words.length;
        // Scans back from the end and stops at the first word that is not a route or rider option.
        // For "type hello world route=queue delay=5", end drops from 5 to 3, the text is "hello
        // world", and the option loop reads the last two words. An option-looking word in the
        // middle stays in the text.
        while (end > 1 && isTypeOptionWord(words[end - 1])) {
            end--;
        }
        if (end == 1) {
            return -1;
        } // no text
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < end; i++) {
            // The text words are rejoined with single spaces, so the length cap in isTypeText
            // counts those spaces.
            joined.append(i == 1 ? "" : " ").append(words[i]);
        }
        text = joined.toString();
        return isTypeText(text) ? end : -1;
    }

    private static boolean isTypeOptionWord(String word) {
        int eq = word.indexOf('=');
        // expect and times are not listed, so a trailing expect= or times= word stays in the typed
        // text instead of ending it.
        if (eq <= 0 || word.indexOf(' ') >= 0) {
            return false;
        }
        String key = word.substring(0, eq);
        return OPTION_ROUTE.equals(key) || StepExtras.isKey(key);
    }

    /** The text grammar: no control characters and a bounded length. */
    static boolean isTypeText(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_TYPE_TEXT) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and newlines
            // reject the text.
            if (Character.isISOControl(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private int readSlotClick(String[] words) {
        if (words.length < 3 || !isSlot(words[2])) {
            return -1;
        }
        slot = Integer.parseInt(words[2]);
        // A bare "click slot 5" keeps the default left click.
        if (words.length == 3) {
            return 3;
        }
        // Any other fourth word, such as "key=0", returns 3 so the option loop sees it; there
        // "key" is not a known option, so the line rejects.
        String how = words[3];
        if (LEFT.equals(how) || RIGHT.equals(how) || SHIFT.equals(how)) {
            mouse = how;
            return 4;
        }
        if (HOTBAR_KEY.matcher(how).matches()) {
            mouse = KEY;
            // The character after "key=" is the digit, so "key=3" gives hotbarKey 3.
            hotbarKey = how.charAt(4) - '0';
            return 4;
        }
        return 3; // a trailing option word follows instead
    }

    private int readButton(String[] words) {
        if (words.length < 3) {
            return -1;
        }
        // A numeric id may be negative; it goes through long so that ten-digit values outside int
        // range reject rather than overflow.
        if (SIGNED_NUMBER.matcher(words[2]).matches()) {
            long id = Long.parseLong(words[2]);
            if (id < Integer.MIN_VALUE || id > Integer.MAX_VALUE) {
                return -1;
            }
            buttonId = (int) id;
            return 3;
        }
        if (!words[2].startsWith(OPTION_LABEL + '=')) {
            return -1;
        }
        // Starts from the text after "label=", which may be empty if the label only begins in the
        // next word.
        StringBuilder text = new StringBuilder(words[2].substring(OPTION_LABEL.length() + 1));
        int next = 3;
        // Only expect, route and rider keys end the label, so a word like "foo=bar" with any other
        // key becomes part of the label.
        while (next < words.length && !isOptionWord(words[next])) {
            text.append(' ').append(words[next]); // rest-of-line labels; option words never match
            next++;
        }
        label = text.toString();
        // The 128-character cap counts the spaces added while joining.
        return isLabel(label) ? next : -1;
    }

    private static boolean isOptionWord(String word) {
        // Includes expect, unlike isTypeOptionWord, because click accepts expect.
        int eq = word.indexOf('=');
        if (eq <= 0) {
            return false;
        }
        String key = word.substring(0, eq);
        return OPTION_EXPECT.equals(key) || OPTION_ROUTE.equals(key)
                || StepExtras.isKey(key);
    }

    private static boolean isSlot(String word) {
        // NUMBER limits the word to four digits before parseInt, so the slot is 0 to 999 with no
        // overflow.
        return NUMBER.matcher(word).matches() && Integer.parseInt(word) <= MAX_SLOT;
    }

    static boolean isLabel(String text) {
        // The trim check rejects labels made only of spaces, such as "label=" followed by nothing.
        if (text == null || text.isEmpty() || text.length() > MAX_LABEL || text.trim().isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean readOption(String key, String value) {
        // A bare screen step takes no options, so any word after "screen" rejects the line.
        if (SCREEN.equals(step)) {
            return false;
        }
        if (OPTION_EXPECT.equals(key)) {
            if (!(CLICK.equals(step) || SCROLL.equals(step) || HOVER.equals(step))
                    || value.length() > MAX_CLASS_NAME
                    || !CLASS_NAME.matcher(value).matches()) {
                return false;
            }
            expect = value;
            return true;
        }
        if (OPTION_ROUTE.equals(key)) {
            if (!(CLICK.equals(step) || TYPE.equals(step)) || !(ROUTE_QUEUE.equals(value)
                    || ROUTE_DIRECT.equals(value))) {
                return false;
            }
            route = value;
            return true;
        }
        if (OPTION_TIMES.equals(key)) {
            // typeKey is set only by the key= form, so times on any other step rejects. "type
            // key=enter times=3" gives times 3.
            if (typeKey.isEmpty() || !TIMES.matcher(value).matches()
                    || Integer.parseInt(value) > MAX_TIMES) {
                return false;
            }
            times = Integer.parseInt(value);
            return true;
        }
        // Hover options, including riders, go to their own reader; expect was already handled
        // above, and route and times reject before this point.
        if (HOVER.equals(step)) {
            return readHoverOption(key, value);
        }
        if (POINTER.equals(step)) { // bare verbs: the delay override is the only rider
            return StepExtras.DELAY.equals(key) && extras.take(key, value) == StepExtras.Take.TAKEN;
        }
        // click, scroll, tooltip, type and config accept all four riders. NOT_MINE and BAD both
        // reject the line.
        return extras.take(key, value) == StepExtras.Take.TAKEN;
    }

    private boolean readHoverOption(String key, String value) {
        if (OPTION_TICKS.equals(key)) {
            if (!HOVER_TICKS.matcher(value).matches()
                    || Integer.parseInt(value) > MAX_HOVER_TICKS) {
                return false;
            }
            ticks = Integer.parseInt(value);
            return true;
        }
        if (OPTION_ITEM.equals(key)) {
            // The literal "none" is stored as given; otherwise the value needs a namespace:path id
            // of at most 128 characters.
            if (!ITEM_NONE.equals(value)
                    && (value.length() > MAX_ITEM_ID || !ITEM_ID.matcher(value).matches())) {
                return false;
            }
            item = value;
            return true;
        }
        if (OPTION_PARK.equals(key)) {
            if (!"true".equals(value)) { // absence is the default, so only the affirmative
                return false;
            }
            park = true;
            return true;
        }
        // Hover accepts delay, screenshot and screenshotHide, but screenshotDelay rejects.
        return !StepExtras.SCREENSHOT_DELAY.equals(key)
                && extras.take(key, value) == StepExtras.Take.TAKEN;
    }

    /**
     * parse accepts options in any order, but this fixes one order: step, positional words,
     * step-specific options, expect, route, then riders in StepExtras order. A bare screen step
     * yields only its head word.
     */
    public List<String> toWords() {
        List<String> words = new ArrayList<>();
        words.add(step);
        if (POINTER.equals(step)) {
            words.add(pointerAction);
        } else if (HOVER.equals(step)) {
            words.add(String.valueOf(x));
            words.add(String.valueOf(y));
            // The default of 20 is omitted, so an explicit "ticks=20" is not written back.
            if (ticks != DEFAULT_HOVER_TICKS) {
                words.add(OPTION_TICKS + '=' + ticks);
            }
            if (!item.isEmpty()) {
                words.add(OPTION_ITEM + '=' + item);
            }
            if (park) {
                words.add(OPTION_PARK + "=true");
            }
        } else if (TYPE.equals(step)) {
            if (typeKey.isEmpty()) {
                words.add(text); // rest-of-line: the parser joins the words back into one text
            } else {
                words.add(OPTION_KEY + '=' + typeKey);
                if (times != 1) {
                    words.add(OPTION_TIMES + '=' + times);
                }
            }
        } else if (CONFIG.equals(step)) {
            words.add(modId);
        } else if (SCROLL.equals(step)) {
            words.add(String.valueOf(amount));
        } else if (TOOLTIP.equals(step)) {
            words.add(CONTAINER);
            words.add(String.valueOf(slot));
            if (!tooltipWords.isEmpty()) {
                // Splits the comma-joined set back into separate words, in TOOLTIP_WORDS order.
                words.addAll(Arrays.asList(tooltipWords.split(",")));
            }
        } else if (CLICK.equals(step)) {
            words.add(target);
            if (SLOT.equals(target)) {
                words.add(String.valueOf(slot));
                // A hotbar click is written as key=N, the same shape HOTBAR_KEY matched.
                if (KEY.equals(mouse)) {
                    words.add(OPTION_KEY + '=' + hotbarKey);
                } else if (!LEFT.equals(mouse)) {
                    words.add(mouse);
                }
            } else if (BUTTON.equals(target)) {
                // isLabel never accepts an empty label, so an empty label here means the numeric
                // form was parsed.
                words.add(label.isEmpty() ? String.valueOf(buttonId) : OPTION_LABEL + '=' + label);
            } else {
                // After a successful parse, only the "at" target reaches this branch.
                words.add(String.valueOf(x));
                words.add(String.valueOf(y));
                if (!LEFT.equals(mouse)) {
                    words.add(mouse);
                }
            }
        }
        if (!expect.isEmpty()) {
            words.add(OPTION_EXPECT + '=' + expect);
        }
        if (!route.isEmpty()) {
            words.add(OPTION_ROUTE + '=' + route);
        }
        extras.addWords(words);
        return words;
    }

    /** Every screen step needs a living player except a bare {@code screen}, a hover, and
     * pointer lines. */
    public static boolean needsLivingPlayer(String step) {
        return !(SCREEN.equals(step) || HOVER.equals(step) || POINTER.equals(step));
    }

    public String getStep() {
        return step;
    }

    public String getTarget() {
        return target;
    }

    public int getSlot() {
        return slot;
    }

    public String getMouse() {
        return mouse;
    }

    public int getHotbarKey() {
        return hotbarKey;
    }

    public int getButtonId() {
        return buttonId;
    }

    public String getLabel() {
        return label;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isAdvanced() {
        return PlayerActionOptions.advancedOf(tooltipWords);
    }

    public String modifierKeys() {
        return PlayerActionOptions.modifierKeysOf(tooltipWords);
    }

    public String getExpect() {
        return expect;
    }

    public String getRoute() {
        return route;
    }

    public int getTicks() {
        return ticks;
    }

    public String getItem() {
        return item;
    }

    public boolean isPark() {
        return park;
    }

    public String getPointerAction() {
        return pointerAction;
    }

    public String getText() {
        return text;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public int getTimes() {
        return times;
    }

    /** The type step's weight: one unit per typed character, or per key press; zero for any
     * other step. */
    public int getTypeUnits() {
        if (!TYPE.equals(step)) {
            return 0;
        }
        // "type hello world" counts 11 units, one per character including the space; "type key=tab
        // times=4" counts 4.
        return typeKey.isEmpty() ? text.length() : times;
    }

    public String getModId() {
        return modId;
    }

    public int getDelay() {
        // Rider values come straight from the shared extras; they are 0 or empty when the rider
        // was not given.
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
