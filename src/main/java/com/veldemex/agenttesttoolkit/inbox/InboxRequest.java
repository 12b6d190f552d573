package com.veldemex.agenttesttoolkit.inbox;

import java.util.Locale;

/**
 * One parsed inbox request: a single {@code devtool …} line. A request that cannot be run is kept
 * as a refused request carrying its reason, so it can still be answered.
 */
public final class InboxRequest {

    public static final String REASON_MALFORMED = "malformed";
    public static final String REASON_NOT_DEVTOOL = "notDevtool";

    /** Longest request line accepted. */
    public static final int MAX_LINE_LENGTH = 512;

    private final String id;
    private final String commandLine;
    private final String verb;
    private final String refusal;

    private InboxRequest(String id, String commandLine, String verb, String refusal) {
        this.id = id;
        this.commandLine = commandLine;
        this.verb = verb;
        this.refusal = refusal;
    }

    /**
     * Parses a request file's content; never throws. A byte order mark and one trailing line
     * break are dropped. The line must be one line without control characters, at most
     * {@link #MAX_LINE_LENGTH} long, and start with the word {@code devtool} and a verb.
     *
     * @param id the request id
     * @param content the file's text, or null if it could not be read
     */
    public static InboxRequest parse(String id, String content) {
        if (content == null) {
            // Unreadable content keeps no command line, so answers and records leave out the
            // request text.
            return new InboxRequest(id, null, null, REASON_MALFORMED);
        }
        String text = content.startsWith("\uFEFF") ? content.substring(1) : content;
        // Only one trailing break is removed: "x\n\n" keeps "x\n", which hasControl then refuses.
        if (text.endsWith("\r\n")) {
            text = text.substring(0, text.length() - 2);
        } else if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        String line = text.trim();
        // The length limit applies to the trimmed line, but hasControl scans the untrimmed text,
        // so a leading tab makes the request malformed; "   " trims to empty and is malformed too.
        if (line.isEmpty() || line.length() > MAX_LINE_LENGTH || hasControl(text)) {
            // The refusal echoes at most 80 characters of the line.
            return new InboxRequest(id, line.length() > 80 ? line.substring(0, 80) : line, null,
                    REASON_MALFORMED);
        }
        // The line is trimmed and non-empty, so words[0] is never empty; only spaces separate
        // words, since tabs were already refused.
        String[] words = line.split(" +");
        // Case-sensitive: "DEVTOOL run" is notDevtool, while the verb itself is lower-cased.
        if (!"devtool".equals(words[0])) {
            return new InboxRequest(id, line, null, REASON_NOT_DEVTOOL);
        }
        if (words.length < 2) {
            // A bare "devtool" has no verb and is malformed.
            return new InboxRequest(id, line, null, REASON_MALFORMED);
        }
        return new InboxRequest(id, line, words[1].toLowerCase(Locale.ROOT), null);
    }

    private static boolean hasControl(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Refuses characters 0 to 31 and DEL; every other character, including non-ASCII, is
            // allowed.
            if (c < ' ' || c == 0x7f) {
                return true;
            }
        }
        return false;
    }

    /** The request id: the file name without its ending. */
    public String getId() {
        return id;
    }

    /** The whole line, beginning with {@code devtool}; null when the file could not be read. */
    public String getCommandLine() {
        return commandLine;
    }

    /** The lower-cased word after {@code devtool}, such as {@code run}; null when refused. */
    public String getVerb() {
        return verb;
    }

    /** Whether the request may be run. */
    public boolean isAccepted() {
        return refusal == null;
    }

    /** Why the request is refused, or null when it is accepted. */
    public String getRefusal() {
        return refusal;
    }
}
