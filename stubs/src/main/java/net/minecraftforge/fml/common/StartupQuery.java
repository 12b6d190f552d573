// Stand-in for Forge 1.12.2's StartupQuery: a question the loader asks the player while a world starts, which
// waits for the answer. The stand-in game runs on one thread, so instead of waiting, the start goes on from
// finish() with the answer given.
package net.minecraftforge.fml.common;

import java.util.function.Consumer;

public class StartupQuery {
    /** Thrown where a start is given up because the player said no. */
    public static class AbortedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private final String text;
    private final Consumer<Boolean> answered;
    private boolean result;
    private boolean finished;

    /** A question with its text, and what the start does with the answer once it is finished. */
    public StartupQuery(String text, Consumer<Boolean> answered) {
        this.text = text;
        this.answered = answered;
    }

    public String getText() {
        return text;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /** The answer is given: the start goes on (once) with the result set, false unless set. */
    public void finish() {
        if (!finished) {
            finished = true;
            answered.accept(Boolean.valueOf(result));
        }
    }
}
