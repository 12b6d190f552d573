/*
 * An immutable value for how one command line ended, built only through the static factories. Only
 * tolerated() sets a tolerance flag, and it always sets exactly one of the two. Because of that,
 * isTolerated tells a tolerated failure apart from a plain success even though succeeded() is true
 * for both. A tolerated outcome keeps the failure's key and detail so the run can still report
 * them.
 */
package com.veldemex.agenttesttoolkit.bundle;

/**
 * What one dispatched command line came to: it succeeded, it failed, or it failed in a way that is
 * tolerated (a built-in "nothing matched" failure, or a key the bundle step declared).
 *
 * <p>A tolerated outcome counts as succeeded; it still carries the failure's key and detail.
 */
public final class CommandOutcome {

    /**
     * One shared instance serves every plain success, since it carries no key, no detail and no
     * flags.
     */
    private static final CommandOutcome SUCCESS = new CommandOutcome(true, null, null, false, false);

    private final boolean succeeded;
    private final String key;
    private final String detail;
    private final boolean toleratedBuiltIn;
    private final boolean toleratedDeclared;

    private CommandOutcome(boolean succeeded, String key, String detail, boolean toleratedBuiltIn,
            boolean toleratedDeclared) {
        this.succeeded = succeeded;
        this.key = key;
        this.detail = detail;
        this.toleratedBuiltIn = toleratedBuiltIn;
        this.toleratedDeclared = toleratedDeclared;
    }

    /** The command ran without failing. */
    public static CommandOutcome success() {
        return SUCCESS;
    }

    /** The command failed; {@code detail} says why. */
    public static CommandOutcome failure(String detail) {
        // With no key, this failure can never match a declared tolerance list in
        // CommandRunner.judge.
        return new CommandOutcome(false, null, detail, false, false);
    }

    /** The command failed with the translation key {@code key}; {@code detail} says why. */
    public static CommandOutcome failure(String key, String detail) {
        return new CommandOutcome(false, key, detail, false, false);
    }

    /**
     * The command failed with {@code key}, and that failure is tolerated: built in when
     * {@code builtIn}, else declared by the bundle step.
     */
    public static CommandOutcome tolerated(boolean builtIn, String key, String detail) {
        // The second flag is always the negation of the first, so a tolerated outcome is built-in
        // or declared, never both. For example, tolerated(false, "k", "d") gives succeeded true,
        // isTolerated true and isToleratedBuiltIn false.
        return new CommandOutcome(true, key, detail, builtIn, !builtIn);
    }

    /** True when the command ran without failing, or failed in a tolerated way. */
    public boolean succeeded() {
        return succeeded;
    }

    /** The failure's translation key, or {@code null} when there is none. */
    public String getKey() {
        return key;
    }

    /** Why the command failed, or {@code null} after a plain success. */
    public String getDetail() {
        return detail;
    }

    /** True when a failure was tolerated, built in or declared. */
    public boolean isTolerated() {
        // Either flag is enough; only instances made by tolerated() can return true here.
        return toleratedBuiltIn || toleratedDeclared;
    }

    /** True when a built-in "nothing matched" failure was tolerated. */
    public boolean isToleratedBuiltIn() {
        return toleratedBuiltIn;
    }
}
