package com.veldemex.agenttesttoolkit.bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fixed placeholder grammar a bundle command may name, and the one place it is substituted.
 *
 * A placeholder is {@code ${<name>}}. The known names are {@code operator.name}, {@code operator.uuid},
 * {@code operator.selector} and {@code fixture.<handle>.uuid}. There is no general {@code ${...}}
 * evaluation and no recursion; the only extra lookup is one bound fixture by its handle.
 *
 * A placeholder that is not one of the known names is reported by {@link #validate}, and
 * {@link #substitute} throws when a value is missing or unsafe.
 */
public final class Placeholders {

    /** Matches a whole {@code ${...}} token; the inner name is group 1. */
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]*)\\}");

    /** The characters allowed in the handle of a {@code fixture.<handle>.uuid} name. */
    private static final Pattern HANDLE = Pattern.compile("[A-Za-z0-9_.\\-]+");

    private Placeholders() {
    }

    /** A cheap check: does the command name any {@code ${...}} placeholder at all? */
    public static boolean containsAny(String command) {
        // A "${" with no closing brace still counts here, but TOKEN finds no match for it, so
        // validate reports nothing and substitute returns the text unchanged.
        return command != null && command.indexOf("${") >= 0;
    }

    /**
     * Validates the names a command references, without substituting. Returns one reason per unknown
     * placeholder occurrence. A {@code fixture.<handle>.uuid} reference is accepted here; whether the
     * fixture actually resolves is only checked on substitution.
     */
    public static List<String> validate(String command) {
        List<String> problems = new ArrayList<String>();
        if (!containsAny(command)) {
            return problems;
        }
        // The inner name may be empty: "${}" yields the name "" and is reported as unknown.
        Matcher matcher = TOKEN.matcher(command);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!isKnown(name)) {
                problems.add("unknown placeholder ${" + name + "}");
            }
        }
        return problems;
    }

    /**
     * Substitutes every placeholder, or throws when one cannot be filled safely. A command with no
     * placeholder is returned unchanged.
     *
     * @throws PlaceholderException an {@code unbound} marker for a missing value, or an {@code unsafe}
     *             marker for a value with whitespace / a quote / a brace.
     */
    public static String substitute(String command, PlaceholderSource source) throws PlaceholderException {
        if (!containsAny(command)) {
            return command;
        }
        // A null source is swapped for EMPTY so the lookups below never call through null.
        PlaceholderSource use = source == null ? PlaceholderSource.EMPTY : source;
        Matcher matcher = TOKEN.matcher(command);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String token = "${" + name + "}";
            // Unknown names are not rejected here: lookup returns null for them, so they surface
            // as unbound. Call validate first to tell the two apart.
            String value = lookup(name, use);
            if (value == null) {
                // Nothing is bound: never silently "". Say what to run to bind it, when the source knows.
                String hint = use.unboundHint(name);
                throw new PlaceholderException(PlaceholderException.KEY_UNBOUND, token,
                        "Placeholder " + token + " has no value: nothing is bound for it."
                                + (hint == null ? "" : " Run " + hint + " first."), hint);
            }
            if (!isSafe(value)) {
                throw new PlaceholderException(PlaceholderException.KEY_UNSAFE, token,
                        "Placeholder " + token + " has a value with whitespace, a quote or a brace, "
                                + "which is never substituted.");
            }
            // appendReplacement treats `$` and `\` in the replacement as group references; quoteReplacement
            // makes the substituted value literal.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        // Copies whatever follows the last token, which covers a trailing "${" that TOKEN did not
        // match.
        matcher.appendTail(out);
        return out.toString();
    }

    /** Is {@code name} a placeholder this grammar knows how to fill? */
    static boolean isKnown(String name) {
        if ("operator.name".equals(name)
                || "operator.uuid".equals(name)
                || "operator.selector".equals(name)) {
            return true;
        }
        String handle = fixtureHandle(name);
        // The handle may contain dots, so "fixture.a.b.uuid" is known, with the handle "a.b".
        return handle != null && HANDLE.matcher(handle).matches();
    }

    /** The handle of a {@code fixture.<handle>.uuid} name, or {@code null} when {@code name} is not one. */
    public static String fixtureHandle(String name) {
        if (name == null || !name.startsWith("fixture.") || !name.endsWith(".uuid")
                || name.length() < "fixture.".length() + ".uuid".length()) {
            return null;
        }
        // Strips the fixed prefix and suffix. For example, "fixture.door.uuid" (17 chars) becomes
        // substring(8, 12), which is "door". For "fixture..uuid" the result is "", which reads as
        // no handle.
        String handle = name.substring("fixture.".length(), name.length() - ".uuid".length());
        return handle.isEmpty() ? null : handle;
    }

    /** The bound value for {@code name}, or {@code null} when nothing is bound for it. */
    private static String lookup(String name, PlaceholderSource source) {
        if ("operator.name".equals(name)) {
            return source.operatorName();
        }
        if ("operator.uuid".equals(name)) {
            return source.operatorUuid();
        }
        if ("operator.selector".equals(name)) {
            return source.operatorSelector();
        }
        String handle = fixtureHandle(name);
        return handle == null ? null : source.fixtureUuid(handle);
    }

    /**
     * A value safe to splice into a command: non-empty and free of whitespace, quotes and braces, so it
     * cannot split one argument into several or smuggle a brace into the command.
     */
    static boolean isSafe(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c) || c == '"' || c == '\'' || c == '{' || c == '}') {
                return false;
            }
        }
        // An empty value passes the loop untouched and is rejected only here.
        return !value.isEmpty();
    }
}
