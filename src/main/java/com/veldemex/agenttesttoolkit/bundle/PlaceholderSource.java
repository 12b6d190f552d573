package com.veldemex.agenttesttoolkit.bundle;

/** Resolves placeholder referents (operator name, UUID and selector, fixture handles). */
public interface PlaceholderSource {
    /** The operator's name, or {@code null} when none is bound. */
    String operatorName();

    /** The operator's UUID, or {@code null} when none is bound. */
    String operatorUuid();

    /** The operator selector, or {@code null} when none is bound. */
    String operatorSelector();

    /** The fixture UUID bound under {@code handle}, or {@code null} when it isn't bound. */
    String fixtureUuid(String handle);

    /** A hint for {@code name} when it is unbound, or {@code null} when there is none. */
    default String unboundHint(String name) {
        // With a null hint, an exception built from it reports only its key through getDetail.
        return null;
    }

    /** The "nothing bound" source: every lookup returns {@code null}. */
    PlaceholderSource EMPTY = new PlaceholderSource() {
        @Override
        public String operatorName() {
            return null;
        }

        @Override
        public String operatorUuid() {
            return null;
        }

        @Override
        public String operatorSelector() {
            return null;
        }

        @Override
        public String fixtureUuid(String handle) {
            // Null for every handle, so each fixture lookup against this source reads as not bound.
            return null;
        }
    };
}
