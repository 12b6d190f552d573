/*
 * Parses one input-step line into a value object and renders it back. `parse` builds an instance
 * for the head word, and `readPositional` (with `readFace` for face) fills the fields for that
 * step and returns where options begin. Each remaining `key=value` word is then checked once
 * through `readOption`, which either sets a field of this class or hands the pair to `StepExtras`.
 * Only a line that passes every check is returned. After that the instance is read-only: `toWords`
 * gives the canonical line, `travelsAsInput` picks how the step is sent, and `blockAimPoint` turns
 * a `face block` target into a point.
 */
package com.veldemex.agenttesttoolkit.inbox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The vocabulary of input steps: a step is positional words followed by {@code key=value} options,
 * each key at most once, and any violation rejects the whole line. Positional forms:
 * {@code use|attack}; {@code hold <use|attack> <ticks>}; {@code key <binding> <press|hold
 * <ticks>|release>}; {@code keys [prefix]}; {@code look <yaw> <pitch>}; {@code face
 * <selector|uuid>} or {@code face block <x> <y> <z> [face]}; {@code view <first|back|front>};
 * {@code focus <lost|gained>}. Options: {@code route=binding|event|queue} (use, attack; key takes
 * binding or queue), {@code raw=true} (key), {@code keepHold=true} (use, attack, hold, key),
 * {@code over=<ticks>} (look), plus the shared {@link StepExtras} riders; {@code keys} and a key
 * release take only {@code delay}. {@link #toWords()} renders the parsed step back in canonical
 * form.
 */
public final class InputOptions {

    public static final String USE = "use";
    public static final String ATTACK = "attack";
    public static final String HOLD = "hold";
    public static final String KEY = "key";
    public static final String KEYS = "keys";
    public static final String LOOK = "look";
    public static final String FACE = "face";
    public static final String VIEW = "view";
    public static final String FOCUS = "focus";
    /**
     * `isStep` tests membership here. `readPositional` treats any step it has no branch for as
     * focus, so a new step also needs its own branch there and in `toWords`.
     */
    public static final List<String> STEPS = Collections.unmodifiableList(
            Arrays.asList(USE, ATTACK, HOLD, KEY, KEYS, LOOK, FACE, VIEW, FOCUS));
    /** The camera views; the index is the game's third-person view setting. */
    public static final List<String> VIEWS = Collections.unmodifiableList(Arrays.asList("first", "back", "front"));
    /**
     * The mode words of a focus step; view steps use `VIEWS` instead.
     */
    public static final List<String> FOCUS_MODES = Collections.unmodifiableList(Arrays.asList("lost", "gained"));
    public static final String PRESS = "press";
    public static final String RELEASE = "release";
    public static final String BLOCK = "block";
    /** The block faces in the game's order: down, up, north (-z), south (+z), west (-x), east (+x). */
    public static final List<String> FACES = Collections.unmodifiableList(
            Arrays.asList("down", "up", "north", "south", "west", "east"));
    public static final String OPTION_ROUTE = "route";
    public static final String OPTION_RAW = "raw";
    public static final String OPTION_KEEP_HOLD = "keepHold";
    public static final String OPTION_OVER = "over";
    public static final String ROUTE_BINDING = "binding";
    public static final String ROUTE_EVENT = "event";
    public static final String ROUTE_QUEUE = "queue";
    /**
     * With the `TICKS` pattern this bounds the tick count of `hold` and `key … hold` to 1..1200.
     */
    public static final int MAX_HOLD_TICKS = 1200;
    public static final int MAX_OVER_TICKS = 1200;
    /**
     * Length cap on a `face` target, checked before either pattern runs.
     */
    public static final int MAX_TARGET = 256;

    /** 1 to 9999 with no leading zero; the caller then caps it at its maximum. */
    private static final Pattern TICKS = Pattern.compile("[1-9][0-9]{0,3}");
    /** Up to six integer and six fraction digits, so the value survives a round trip exactly. */
    private static final Pattern ANGLE = Pattern.compile("-?(?:0|[1-9][0-9]{0,5})(?:\\.[0-9]{1,6})?");
    /**
     * At most eight digits, so `parseInt` tops out at 99999999 and cannot overflow an int.
     */
    private static final Pattern COORDINATE = Pattern.compile("-?(?:0|[1-9][0-9]{0,7})");
    /** A binding name or prefix: one word with no '=' in it. */
    private static final Pattern NAME = Pattern.compile("[^=\\s\\p{Cntrl}]{1,128}");
    private static final Pattern SELECTOR = Pattern.compile("@[aeprs](?:\\[[^\\s\\[\\]]*\\])?");
    /**
     * The 8-4-4-4-12 hexadecimal shape, in either letter case.
     */
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * The head word; it decides which of the fields below are meaningful and which options
     * `readOption` accepts.
     */
    private final String step;
    /** The binding for key, the prefix for keys (null lists all), the target for face. */
    private String name;
    /**
     * `use`/`attack` for hold, `press`/`hold`/`release` for key, and the mode word for view and
     * focus; it stays empty for other steps, so `toWords` never writes it for them.
     */
    private String mode = "";
    /**
     * Non-zero only for `hold` and `key … hold`.
     */
    private int ticks;
    /**
     * Left at binding unless a route option says otherwise; `toWords` omits the default.
     */
    private String route = ROUTE_BINDING;
    private boolean raw;
    private boolean keepHold;
    private double yaw;
    private double pitch;
    /**
     * Zero means no `over` option: `isTicks` never accepts 0, so `toWords` can use 0 to mean
     * absent.
     */
    private int over;
    private boolean faceBlock;
    private int blockX;
    private int blockY;
    private int blockZ;
    /** The block face to aim at; empty aims at the block's centre. */
    private String face = "";
    /**
     * Holds the shared riders (delay and screenshot settings), which the getters at the end read
     * directly.
     */
    private final StepExtras extras = new StepExtras();

    private InputOptions(String step) {
        this.step = step;
    }

    /** Whether the head word starts an input step. */
    public static boolean isStep(String word) {
        return word != null && STEPS.contains(word);
    }

    /** Every input step needs a living player except listing keys, switching view and focus. */
    public static boolean needsLivingPlayer(String step) {
        // An unknown word counts as needing a living player, as in ScreenOptions.
        return !(KEYS.equals(step) || VIEW.equals(step) || FOCUS.equals(step));
    }

    /** Whether {@code word} can be a binding name or prefix, as {@code key} and {@code keys} take it. */
    static boolean isName(String word) {
        return word != null && NAME.matcher(word).matches();
    }

    /** Whether {@code word} names an entity: a selector such as {@code @e[type=cow]}, or a UUID. */
    static boolean isTarget(String word) {
        return word != null && word.length() <= MAX_TARGET
                && (SELECTOR.matcher(word).matches() || UUID.matcher(word).matches());
    }

    /** Parses {@code words} (which must start with the step) or returns {@code null} on any
     * grammatical violation. */
    public static InputOptions parse(String[] words) {
        // The head word must be a known step, otherwise no instance is made at all.
        if (words == null || words.length == 0 || !isStep(words[0])) {
            return null;
        }
        InputOptions options = new InputOptions(words[0]);
        // A negative index means the positional words were wrong; the option loop never runs.
        int next = options.readPositional(words);
        if (next < 0) {
            return null;
        }
        // Holds every key seen, including `StepExtras` keys, so `delay=1 delay=2` is rejected here
        // before the extras see the second one.
        Set<String> seen = new HashSet<>();
        for (int i = next; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            // A word with no '=' or an empty key rejects the line, as does a repeated key.
            if (eq <= 0) {
                return null;
            }
            String key = words[i].substring(0, eq);
            if (!seen.add(key) || !options.readOption(key, words[i].substring(eq + 1))) {
                return null;
            }
        }
        // The riders are judged together only after every option is read; a false result rejects
        // the line like any other violation.
        return options.extras.isValid() ? options : null;
    }

    /** Reads the positional words; returns the index of the first option word, or -1. */
    private int readPositional(String[] words) {
        // Use and attack take no positional words, so in `use foo` the word `foo` reaches the
        // option loop and fails for lacking '='.
        if (USE.equals(step) || ATTACK.equals(step)) {
            return 1;
        }
        if (HOLD.equals(step)) {
            // For `hold use 20`, mode becomes use, ticks become 20 and options start at index 3;
            // `hold use 020` fails the ticks pattern.
            if (words.length < 3 || !(USE.equals(words[1]) || ATTACK.equals(words[1]))
                    || !isTicks(words[2], MAX_HOLD_TICKS)) {
                return -1;
            }
            mode = words[1];
            ticks = Integer.parseInt(words[2]);
            return 3;
        }
        if (KEY.equals(step)) {
            if (words.length < 3 || !isName(words[1])) {
                return -1;
            }
            name = words[1];
            // For press or release, options start at index 3; for hold, the tick word comes next,
            // so `key key.jump hold 40 raw=true` reads options from index 4.
            mode = words[2];
            if (PRESS.equals(mode) || RELEASE.equals(mode)) {
                return 3;
            }
            if (!HOLD.equals(mode) || words.length < 4 || !isTicks(words[3], MAX_HOLD_TICKS)) {
                return -1;
            }
            ticks = Integer.parseInt(words[3]);
            return 4;
        }
        if (KEYS.equals(step)) {
            // A word with '=' is an option, so "keys delay=5" lists everything.
            if (words.length > 1 && words[1].indexOf('=') < 0) {
                if (!isName(words[1])) {
                    return -1;
                }
                name = words[1];
                return 2;
            }
            return 1;
        }
        if (LOOK.equals(step)) {
            // Both angles must fit the `ANGLE` shape, so `parseDouble` sees at most six integer
            // and six fraction digits.
            if (words.length < 3 || !ANGLE.matcher(words[1]).matches() || !ANGLE.matcher(words[2]).matches()) {
                return -1;
            }
            yaw = Double.parseDouble(words[1]);
            pitch = Double.parseDouble(words[2]);
            return 3;
        }
        if (FACE.equals(step)) {
            return readFace(words);
        }
        // Only view and focus are left: one mode word each.
        List<String> modes = VIEW.equals(step) ? VIEWS : FOCUS_MODES;
        if (words.length < 2 || !modes.contains(words[1])) {
            return -1;
        }
        mode = words[1];
        return 2;
    }

    /**
     * Reads the rest of a face step. It returns 2 for an entity target, 6 for `face block 10 64 -3
     * north` and 5 for `face block 10 64 -3`.
     */
    private int readFace(String[] words) {
        if (words.length < 2) {
            return -1;
        }
        if (!BLOCK.equals(words[1])) {
            // The target may hold '=' inside a selector, which is why it is read here and not as
            // an option.
            if (!isTarget(words[1])) {
                return -1;
            }
            name = words[1];
            return 2;
        }
        if (words.length < 5 || !COORDINATE.matcher(words[2]).matches()
                || !COORDINATE.matcher(words[3]).matches() || !COORDINATE.matcher(words[4]).matches()) {
            return -1;
        }
        faceBlock = true;
        blockX = Integer.parseInt(words[2]);
        blockY = Integer.parseInt(words[3]);
        blockZ = Integer.parseInt(words[4]);
        // The face word is optional. A non-face word after the coordinates is left to the option
        // loop, which rejects it unless it contains '='.
        if (words.length > 5 && FACES.contains(words[5])) {
            face = words[5];
            return 6;
        }
        return 5;
    }

    /** Whether {@code word} is 1 to {@code max} ticks, written with no leading zero. */
    static boolean isTicks(String word, int max) {
        // The pattern is checked first, so `parseInt` only ever sees one to four digits without a
        // sign.
        return TICKS.matcher(word).matches() && Integer.parseInt(word) <= max;
    }

    private boolean readOption(String key, String value) {
        // A release takes no options besides delay, unlike press and hold on the same step.
        boolean release = KEY.equals(step) && RELEASE.equals(mode);
        if (KEYS.equals(step) || release) {
            // Listing and releasing take no screenshot, so the delay is their only rider.
            return StepExtras.DELAY.equals(key) && extras.take(key, value) == StepExtras.Take.TAKEN;
        }
        boolean click = USE.equals(step) || ATTACK.equals(step);
        if (OPTION_ROUTE.equals(key)) {
            // Use and attack accept all three routes, key accepts binding or queue, and every
            // other step rejects route, so `key x press route=event` fails.
            if (!(click && (ROUTE_BINDING.equals(value) || ROUTE_EVENT.equals(value) || ROUTE_QUEUE.equals(value)))
                    && !(KEY.equals(step) && (ROUTE_BINDING.equals(value) || ROUTE_QUEUE.equals(value)))) {
                return false;
            }
            // An explicit `route=binding` is accepted but matches the default, so `toWords` drops
            // it.
            route = value;
            return true;
        }
        if (OPTION_RAW.equals(key)) {
            // Only the affirmative: absence is the default.
            raw = KEY.equals(step) && "true".equals(value);
            return raw;
        }
        if (OPTION_KEEP_HOLD.equals(key)) {
            // Likewise `keepHold=false`, or keepHold on look, face, view or focus, rejects the
            // line.
            keepHold = (click || HOLD.equals(step) || KEY.equals(step)) && "true".equals(value);
            return keepHold;
        }
        if (OPTION_OVER.equals(key)) {
            // Only look takes over, with 1 to 1200 ticks.
            if (!LOOK.equals(step) || !isTicks(value, MAX_OVER_TICKS)) {
                return false;
            }
            over = Integer.parseInt(value);
            return true;
        }
        // Any other key is for `StepExtras`; a key it does not take rejects the line.
        return extras.take(key, value) == StepExtras.Take.TAKEN;
    }

    /**
     * Renders the canonical form: defaults are omitted and options appear in a fixed order, so
     * parsing the result gives the same step. For example, "key key.jump press keepHold=true
     * route=binding" renders as "key key.jump press keepHold=true".
     */
    public List<String> toWords() {
        // Positional words come first in step order, then route, raw, keepHold and over, then the
        // extras, which write their own words.
        List<String> words = new ArrayList<>();
        words.add(step);
        if (HOLD.equals(step)) {
            words.add(mode);
            words.add(String.valueOf(ticks));
        } else if (KEY.equals(step)) {
            words.add(name);
            words.add(mode);
            if (HOLD.equals(mode)) {
                words.add(String.valueOf(ticks));
            }
        } else if (KEYS.equals(step)) {
            if (name != null) {
                words.add(name);
            }
        } else if (LOOK.equals(step)) {
            // For example, a look parsed from `90.0 -12.50` renders as `look 90 -12.5`.
            words.add(angle(yaw));
            words.add(angle(pitch));
        } else if (FACE.equals(step)) {
            if (faceBlock) {
                words.addAll(Arrays.asList(BLOCK, String.valueOf(blockX), String.valueOf(blockY),
                        String.valueOf(blockZ)));
                if (!face.isEmpty()) {
                    words.add(face);
                }
            } else {
                words.add(name);
            }
        } else if (VIEW.equals(step) || FOCUS.equals(step)) {
            words.add(mode);
        }
        // Each option is written only when it differs from its default, which is why re-parsing
        // gives an equal step.
        if (!ROUTE_BINDING.equals(route)) {
            words.add(OPTION_ROUTE + '=' + route);
        }
        if (raw) {
            words.add(OPTION_RAW + "=true");
        }
        if (keepHold) {
            words.add(OPTION_KEEP_HOLD + "=true");
        }
        if (over != 0) {
            words.add(OPTION_OVER + '=' + over);
        }
        extras.addWords(words);
        return words;
    }

    /** The shortest plain decimal for an angle, such as "90" or "-12.5". */
    private static String angle(double value) {
        // `valueOf` goes through the double's decimal string, so 90.0 becomes 90.0, strips to
        // 9E+1, and `toPlainString` gives "90".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Whether the step needs the input message. A use or attack on the binding route without
     * keepHold, and a hold without keepHold, are the plain player actions and travel as those,
     * which older clients understand too.
     */
    public boolean travelsAsInput() {
        // For example, `use route=queue` and `use keepHold=true` travel as input but plain `use`
        // does not. `hold attack 20` does not, while look, face, key and the other steps always
        // do.
        if (USE.equals(step) || ATTACK.equals(step)) {
            return keepHold || !ROUTE_BINDING.equals(route);
        }
        return !HOLD.equals(step) || keepHold;
    }

    /**
     * The words of the same step as a player action. For a step that does not travel as input
     * the canonical words carry no input-only option, so they are the player-action words.
     */
    public String[] toPlayerActionWords() {
        return toWords().toArray(new String[0]);
    }

    /** The point {@code face block} aims at: the centre of the named face, or of the block. */
    public double[] blockAimPoint() {
        // Starts at the block centre; for block 10 64 -3 that is (10.5, 64.5, -2.5).
        double[] point = {blockX + 0.5, blockY + 0.5, blockZ + 0.5};
        // An empty face is not in the list, so the point stays at the centre.
        int index = FACES.indexOf(face);
        if (index >= 0) {
            // Pairs of faces share an axis: 0-1 is y, 2-3 is z, 4-5 is x; the first of each pair
            // is the lower side.
            int axis = index < 2 ? 1 : index < 4 ? 2 : 0;
            // For north (index 2), the axis is z and the index is even, so z moves by -0.5, giving
            // (10.5, 64.5, -3.0) for the block above.
            point[axis] += index % 2 == 0 ? -0.5 : 0.5;
        }
        return point;
    }

    public String getStep() {
        return step;
    }

    public String getName() {
        return name;
    }

    public String getMode() {
        return mode;
    }

    public int getTicks() {
        return ticks;
    }

    public String getRoute() {
        return route;
    }

    public boolean isRaw() {
        return raw;
    }

    public boolean isKeepHold() {
        return keepHold;
    }

    public double getYaw() {
        return yaw;
    }

    public double getPitch() {
        return pitch;
    }

    public int getOver() {
        return over;
    }

    public boolean isFaceBlock() {
        return faceBlock;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockY() {
        return blockY;
    }

    public int getBlockZ() {
        return blockZ;
    }

    /**
     * These four getters read the `StepExtras` fields directly, without any getter.
     */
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
