package com.veldemex.agenttesttoolkit.bundle;

import java.util.Collection;

/** Runs bundle command lines and reports bundle-level events back to the host. */
public interface CommandDispatcher {
    /** Run one command line and return its outcome. */
    CommandOutcome dispatch(String command);

    /** Run one command line with {@code extraTolerated} ids tolerated for the duration of the call. Default delegates to {@link #dispatch(String)} (nothing tolerated). */
    default CommandOutcome dispatch(String command, Collection<String> extraTolerated) {
        // The fallback drops extraTolerated, so an implementation that does not override this
        // treats every listed id as not tolerated.
        return dispatch(command);
    }

    /** Whether commands can currently be dispatched. Default true. */
    default boolean isSenderAvailable() {
        return true;
    }

    /** Report a bundle-level message; {@code failure} marks it as a failure rather than a warning. No-op by default. */
    default void report(String message, boolean failure) {}

    /** Surface an informational line. No-op by default. */
    default void announce(String line) {}

    /** Expand placeholders in {@code command}. Default returns the command unchanged. */
    default String resolve(String command) throws PlaceholderException {
        // Placeholders pass through literally here and no PlaceholderException is ever raised;
        // overriding implementations decide what counts as unbound or unsafe.
        return command;
    }
}
