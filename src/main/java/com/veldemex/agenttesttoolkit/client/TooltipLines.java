package com.veldemex.agenttesttoolkit.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the lines of a tooltip, colour codes and all, into the flat fields a
 * record carries.
 *
 * The codes are those Minecraft writes into text inline, a section sign
 * followed by one character. They are removed, so the fields hold only the
 * words.
 */
public final class TooltipLines {

    /** Lines written at most. */
    static final int MAX_LINES = 200;
    /** Lines kept at most in a report. */
    static final int MAX_REPORT_LINES = 20;
    /** Characters kept of a line. */
    static final int MAX_LINE_LENGTH = 256;

    /** §, the section sign Minecraft uses to colour text inline. */
    private static final char FORMAT = '\u00A7';

    private TooltipLines() {}

    /**
     * Numbers the lines into fields: lines, then line1, line2 and so on, in
     * the order they were drawn.
     */
    public static Map<String, String> fields(List<String> lines) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // The count covers every line, even those not written. For example, 250 lines gives
        // lines=250 but only line1 to line200.
        fields.put("lines", String.valueOf(lines.size()));
        for (int i = 0; i < lines.size() && i < MAX_LINES; i++) {
            String plain = plain(lines.get(i));
            fields.put("line" + (i + 1),
                    plain.length() <= MAX_LINE_LENGTH ? plain : plain.substring(0, MAX_LINE_LENGTH));
        }
        return fields;
    }

    /**
     * Trims the fields to a field budget for a report. Lines past
     * MAX_REPORT_LINES are dropped, then lines are cut off the end, never from
     * the middle, until the budget is met or no lines are left.
     */
    public static Map<String, String> forReport(Map<String, String> fields, int maxFields) {
        Map<String, String> report = new LinkedHashMap<String, String>();
        int kept = 0;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey();
            // For example, line21 and later never reach the report.
            if (isLine(key) && lineNumber(key) > MAX_REPORT_LINES) {
                continue;
            }
            report.put(key, field.getValue());
            if (isLine(key)) {
                kept = Math.max(kept, lineNumber(key));
            }
        }
        // The line count stays, so a truncated tooltip still shows how long
        // it was.
        for (int line = kept; line >= 1 && report.size() > maxFields; line--) {
            report.remove("line" + line);
        }
        return report;
    }

    /**
     * Whether a key is a numbered line rather than the "lines" count.
     */
    private static boolean isLine(String key) {
        // "line0", "lineX" or "line-2" give 0 or less, so they are kept as ordinary fields.
        return key.startsWith("line") && !"lines".equals(key) && lineNumber(key) > 0;
    }

    private static int lineNumber(String key) {
        try {
            return Integer.parseInt(key.substring("line".length()));
        } catch (NumberFormatException notALine) {
            // 0 marks a key that is not a numbered line, since real lines start at 1.
            return 0;
        }
    }

    /**
     * Removes the colouring codes and control characters from a line, keeping
     * the words. The character after a section sign is the code and goes too.
     */
    static String plain(String line) {
        if (line == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == FORMAT) {
                // Skips the code character too; a section sign at the very end just ends the loop.
                i++;
            } else if (!Character.isISOControl(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
