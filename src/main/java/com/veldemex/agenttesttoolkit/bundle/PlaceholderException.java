package com.veldemex.agenttesttoolkit.bundle;

/** Placeholder-resolution failure carrying a catalog {@link #getKey key} (unbound or unsafe), the offending placeholder token and an optional hint naming a command to run first. The {@link #getMessage() exception message} is a human-readable fallback. */
public final class PlaceholderException extends Exception {
    /**
     * Key for a placeholder with no bound referent; KEY_UNSAFE covers the unsafe case.
     */
    public static final String KEY_UNBOUND = "devtool.placeholder.unbound";
    public static final String KEY_UNSAFE = "devtool.placeholder.unsafe";

    private final String key;
    private final String placeholder;
    private final String hint;

    /**
     * Without a hint, getDetail returns the bare key.
     */
    public PlaceholderException(String key, String placeholder, String message) {
        this(key, placeholder, message, null);
    }

    public PlaceholderException(String key, String placeholder, String message, String hint) {
        super(message);
        this.key = key;
        this.placeholder = placeholder;
        this.hint = hint;
    }

    public String getKey() {
        return key;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getHint() {
        return hint;
    }

    /** The key, followed by a "run ... first" hint when one is set. */
    public String getDetail() {
        // For example, KEY_UNBOUND with hint "setup" gives "devtool.placeholder.unbound: run setup
        // first".
        return hint == null ? key : key + ": run " + hint + " first";
    }
}
