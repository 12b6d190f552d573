package com.veldemex.agenttesttoolkit.client.menu;

import com.veldemex.agenttesttoolkit.inbox.HideSet;
import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A parsed request file: one step of the menu channel.
 *
 * Grammar (single line, words separated by spaces):
 * * create <name> [world options]
 * * open <save folder> [onQuestion=report|confirm|cancel]
 * * connect <host>[:<port>]
 * * quit
 * * screen
 * * close <screen class>
 * * screenshot <label> [hide=...]
 * * mods <mod id> [hide=...] [screenshot=<label>]
 * * hover|pointer|click|type|config [screen options]
 *
 * Refusals are returned as refused requests rather than thrown.
 */
public final class MenuRequest
{
    /** Creates a new world. */
    public static final String CREATE = "create";

    /** Opens a saved world. */
    public static final String OPEN = "open";

    /** Joins a server by address. */
    public static final String CONNECT = "connect";

    /** Leaves the open world. */
    public static final String QUIT = "quit";

    /** Reports the open screen without changing anything. */
    public static final String SCREEN = "screen";

    /** Closes the named open screen. */
    public static final String CLOSE = "close";

    /** Saves a picture of the game window. */
    public static final String SCREENSHOT = "screenshot";

    /** Shows a mod in the mod list. */
    public static final String MODS = "mods";

    public static final String HOVER = "hover";
    public static final String POINTER = "pointer";
    public static final String CLICK = "click";
    public static final String TYPE = "type";
    public static final String CONFIG = "config";

    /** The option of an open step that says how a question dialog is answered. */
    public static final String OPTION_ON_QUESTION = "onQuestion";
    public static final String REPORT = "report";
    public static final String CONFIRM = "confirm";
    public static final String CANCEL = "cancel";

    static final List<String> ANSWERS = Collections.unmodifiableList(Arrays.asList(
        REPORT, CONFIRM, CANCEL));

    /** The optional words of the screenshot and mods steps, placed after the step's own. */
    public static final String OPTION_HIDE = "hide";
    public static final String OPTION_SCREENSHOT = "screenshot";

    public static final String REASON_MALFORMED = "malformed";
    public static final String REASON_VERB_NOT_ALLOWED = "verbNotAllowed";
    public static final String REASON_BAD_ARGUMENTS = "badArguments";

    /** Longest request line accepted. */
    public static final int MAX_LINE_LENGTH = 512;

    /**
     * World names are one word of up to 32 chars. Save folders may be several words joined by
     * single spaces, and parse caps them at 64 chars.
     */
    static final Pattern WORLD_NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    static final Pattern SAVE_FOLDER = Pattern.compile("[A-Za-z0-9_-]+(?: [A-Za-z0-9_-]+)*");
    /**
     * A host name or a bracketed IPv6 literal, with an optional port. The port is only checked for
     * one to five digits, so 99999 passes.
     */
    static final Pattern ADDRESS = Pattern.compile(
        "(?:[A-Za-z0-9.-]{1,253}|\\[[0-9A-Fa-f:.%A-Za-z]{2,64}\\])(?::[0-9]{1,5})?");
    static final Pattern CLASS_NAME = Pattern.compile(
        "[A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    static final int MAX_CLASS_NAME = 200;
    static final Pattern LABEL = Pattern.compile("[A-Za-z0-9_-]{1,48}");
    static final Pattern MOD_ID = Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    private final String id;
    private final String line;
    private final String step;
    private final List<String> args;
    private final String refusal;
    private final String detail;
    /**
     * Defaults for steps that never set these: report questions, hide nothing, take no picture.
     */
    private String onQuestion = REPORT;
    private String hide = "";
    private String screenshot = "";
    private ScreenOptions screenOptions;

    private MenuRequest(String id, String line, String step, List<String> args,
        String refusal, String detail)
    {
        this.id = id;
        this.line = line;
        this.step = step;
        this.args = args;
        this.refusal = refusal;
        this.detail = detail;
    }

    /**
     * Parses a request file's content; parsing never throws.
     *
     * @param id the request id
     * @param content the file contents, or null if they could not be read
     */
    public static MenuRequest parse(String id, String content)
    {
        if (content == null)
        {
            // With no line and no step, the result record leaves out its request and step fields.
            return MenuRequest.refused(id, null, null, REASON_MALFORMED);
        }
        String text = content;
        // Drop a byte order mark and one trailing line break.
        if (text.startsWith("\uFEFF"))
        {
            text = text.substring(1);
        }
        // Only one trailing line break is dropped. A second break stays in the text, and the
        // printable check then refuses it.
        if (text.endsWith("\r\n"))
        {
            text = text.substring(0, text.length() - 2);
        }
        else if (text.endsWith("\n"))
        {
            text = text.substring(0, text.length() - 1);
        }
        String line = text.trim();
        // The length check is on the trimmed line, but the printable check is on the untrimmed
        // text, so a tab or stray line break anywhere refuses the whole request.
        if (line.isEmpty() || line.length() > MAX_LINE_LENGTH || !isPrintableAscii(text))
        {
            // The refusal echoes at most 80 chars of the line.
            String shown = line.length() > 80 ? line.substring(0, 80) : line;
            return MenuRequest.refused(id, shown, null, REASON_MALFORMED);
        }
        // The line is trimmed, so words[0] is never empty, and runs of spaces count as one
        // separator.
        String[] words = line.split(" +");
        // Only the verb is case-insensitive; the arguments keep their case.
        String verb = words[0].toLowerCase(Locale.ROOT);
        List<String> args = Collections.unmodifiableList(Arrays.asList(Arrays.copyOfRange(words, 1, words.length)));

        if (QUIT.equals(verb))
        {
            return args.isEmpty()
                ? MenuRequest.accepted(id, line, verb, args)
                : MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
        }
        if (OPEN.equals(verb))
        {
            // An optional trailing onQuestion= option.
            String answer = REPORT;
            List<String> folderWords = args;
            if (!folderWords.isEmpty()
                && folderWords.get(folderWords.size() - 1).startsWith(OPTION_ON_QUESTION + "="))
            {
                // The option is only recognised as the last word, with its key case sensitive. For
                // example "open My World onQuestion=confirm" gives folder "My World" with answer
                // confirm.
                answer = folderWords.get(folderWords.size() - 1).substring(OPTION_ON_QUESTION.length() + 1);
                folderWords = folderWords.subList(0, folderWords.size() - 1);
                if (!ANSWERS.contains(answer))
                {
                    return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
                }
            }
            // Words are joined with single spaces, so "My   World" is read as "My World".
            String folder = String.join(" ", folderWords);
            if (!folderWords.isEmpty() && folder.length() <= 64 && SAVE_FOLDER.matcher(folder).matches())
            {
                MenuRequest request = MenuRequest.accepted(id, line, verb, Collections.singletonList(folder));
                request.onQuestion = answer;
                return request;
            }
            return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
        }
        if (SCREEN.equals(verb))
        {
            return args.isEmpty()
                ? MenuRequest.accepted(id, line, verb, args)
                : MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
        }
        if (CLOSE.equals(verb))
        {
            // Exactly one class name of at most 200 chars is accepted.
            return args.size() == 1 && args.get(0).length() <= MAX_CLASS_NAME
                && CLASS_NAME.matcher(args.get(0)).matches()
                ? MenuRequest.accepted(id, line, verb, args)
                : MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
        }
        if (SCREENSHOT.equals(verb))
        {
            if (args.isEmpty() || !LABEL.matcher(args.get(0)).matches())
            {
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
            return MenuRequest.withOptions(id, line, verb, args, false);
        }
        if (MODS.equals(verb))
        {
            if (args.isEmpty() || !MOD_ID.matcher(args.get(0)).matches())
            {
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
            return MenuRequest.withOptions(id, line, verb, args, true);
        }
        if (HOVER.equals(verb) || POINTER.equals(verb) || CLICK.equals(verb)
            || TYPE.equals(verb) || CONFIG.equals(verb))
        {
            // type splits on single spaces, so runs of spaces in its text are kept.
            String[] stepWords = TYPE.equals(verb) ? line.split(" ") : Arrays.copyOf(words, words.length);
            // Use the lower-cased verb.
            stepWords[0] = verb;
            if (TYPE.equals(verb) && MenuRequest.hasWait(stepWords))
            {
                // type takes no wait option.
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
            ScreenOptions options = ScreenOptions.parse(stepWords);
            // Delayed steps are not accepted here.
            if (options == null || options.getDelay() > 0)
            {
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
            // Only hover may take a screenshot.
            if (!HOVER.equals(verb) && !options.getScreenshot().isEmpty())
            {
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
            // args holds the words after the verb split on runs of spaces. The parsed options are
            // kept separately in screenOptions.
            MenuRequest request = MenuRequest.accepted(id, line, verb, args);
            request.screenOptions = options;
            return request;
        }
        if (CONNECT.equals(verb))
        {
            // Exactly one address is accepted, with no options.
            return args.size() == 1 && ADDRESS.matcher(args.get(0)).matches()
                ? MenuRequest.accepted(id, line, verb, args)
                : MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
        }
        if (CREATE.equals(verb))
        {
            if (args.isEmpty() || !WORLD_NAME.matcher(args.get(0)).matches())
            {
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
            // Words after the world name are the world options. On success args keeps them
            // unparsed.
            WorldOptions options = WorldOptions.parse(args.subList(1, args.size()));
            return options.isValid()
                ? MenuRequest.accepted(id, line, verb, args)
                // The refusal detail comes from the world options.
                : new MenuRequest(id, line, verb, Collections.emptyList(), REASON_BAD_ARGUMENTS, options.getRefusal());
        }
        // An unknown verb leaves step null, so its result has no step field.
        return MenuRequest.refused(id, line, null, REASON_VERB_NOT_ALLOWED);
    }

    /** Parses the optional key=value words after a screenshot or mods step's first argument,
     *  and refuses repeated, unknown or invalid ones. */
    private static MenuRequest withOptions(String id, String line, String verb,
        List<String> args, boolean mods)
    {
        String hide = "";
        String label = "";
        Set<String> seen = new HashSet<>();
        // The first argument is the label or mod id; every later word must be a key=value option.
        for (String word : args.subList(1, args.size()))
        {
            int eq = word.indexOf('=');
            // A word with no '=', or one that starts with '=', gets the empty key. That key
            // matches no option and is refused.
            String key = eq <= 0 ? "" : word.substring(0, eq);
            String value = eq <= 0 ? "" : word.substring(eq + 1);
            // A repeated key is refused even when its value is the same.
            if (!seen.add(key))
            {
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
            if (OPTION_HIDE.equals(key))
            {
                hide = HideSet.canonical(value);
                // A hide value whose canonical form is null or empty is refused.
                if (hide == null || hide.isEmpty())
                {
                    return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
                }
            }
            else if (mods && OPTION_SCREENSHOT.equals(key) && LABEL.matcher(value).matches())
            {
                label = value;
            }
            else
            {
                return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
            }
        }
        // A mods step with hide needs a screenshot label.
        if (mods && !hide.isEmpty() && label.isEmpty())
        {
            return MenuRequest.refused(id, line, verb, REASON_BAD_ARGUMENTS);
        }
        // Only the first argument stays in args; the options move into the hide and screenshot
        // fields.
        MenuRequest request = MenuRequest.accepted(id, line, verb, Collections.singletonList(args.get(0)));
        request.hide = hide;
        request.screenshot = label;
        return request;
    }

    private static boolean hasWait(String[] words)
    {
        // Starts at 1 to skip the verb.
        for (int i = 1; i < words.length; i++)
        {
            if (words[i].startsWith("wait=") || words[i].startsWith("waitTicks="))
            {
                return true;
            }
        }
        return false;
    }

    private static MenuRequest accepted(String id, String line, String step, List<String> args)
    {
        return new MenuRequest(id, line, step, args, null, null);
    }

    private static MenuRequest refused(String id, String line, String step, String reason)
    {
        return new MenuRequest(id, line, step, Collections.emptyList(), reason, null);
    }

    private static boolean isPrintableAscii(String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Tabs, DEL and every non-ASCII char are refused.
            if (c < 0x20 || c > 0x7E)
            {
                return false;
            }
        }
        return true;
    }

    public boolean isAccepted()
    {
        return this.refusal == null;
    }

    public String getId()
    {
        return this.id;
    }

    public String getLine()
    {
        return this.line;
    }

    public String getStep()
    {
        return this.step;
    }

    public List<String> getArgs()
    {
        return this.args;
    }

    public String getRefusal()
    {
        return this.refusal;
    }

    public String getDetail()
    {
        return this.detail;
    }

    /** How an open step answers a question dialog: report, confirm or cancel. */
    public String getOnQuestion()
    {
        return this.onQuestion;
    }

    public String getHide()
    {
        return this.hide;
    }

    /** The label a mods step saves its picture to; empty takes no picture. */
    public String getScreenshot()
    {
        return this.screenshot;
    }

    /** The parsed screen options of a hover, pointer, click, type or config step; null for other steps. */
    public ScreenOptions getScreenOptions()
    {
        return this.screenOptions;
    }
}
