package com.veldemex.agenttesttoolkit.logging.filter;

/**
 * One admission rule for the log, deciding whether a record at a given point
 * may be written.
 *
 * <p>{@code describe()} is the clause that names the rule. A filter whose
 * subject can vanish answers
 * {@link #admits(int, double, double, double)} with a plain
 * {@code false} while that lasts and should say so here.
 */
public interface Filter {

    /**
     * Decides one point, given its dimension and coordinates.
     */
    boolean admits(int dimension, double x, double y, double z);

    /**
     * A short clause naming this rule and its settings.
     */
    String describe();
}
