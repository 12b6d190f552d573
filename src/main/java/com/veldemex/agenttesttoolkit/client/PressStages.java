package com.veldemex.agenttesttoolkit.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The stages of a key press and what each has to do, as a decision table.
 */
final class PressStages {

    /** Where a press is. */
    enum Stage { QUEUE_DUE, DOWN, QUEUE_UP_DUE, UNPRESS_DUE, OVER }

    /** What a single inspection of a press has to do. */
    enum Act {
        NONE,
        ADD_PRESS,
        CANCEL,
        NOT_COUNTED,
        LET_GO,
        ADD_RELEASE,
        UNPRESS,
        UNPRESS_IF_UP,
        DROP
    }

    private PressStages() { }

    /** The first reason gameplay cannot use a queued press, or null if there is none. */
    static String blocked(boolean worldOpen, boolean screenOpen, boolean focusLost) {
        // Only the first reason found is reported, in this order: world, then screen, then focus.
        if (!worldOpen) return "noWorld";
        if (screenOpen) return "screenOpen";
        if (focusLost) return "noFocus";
        return null;
    }

    /** Whether a step sets the key's state directly: only a key step that is not queued. */
    static boolean setsState(boolean keyStep, boolean queued) {
        return keyStep && !queued;
    }

    /** What a press does on the tick it is inspected. */
    static Act atStart(Stage stage, String blocked) {
        switch (stage) {
            case QUEUE_DUE:
                // When blocked, a due press is cancelled and a due release unpresses instead of
                // being queued.
                return blocked == null ? Act.ADD_PRESS : Act.CANCEL;
            case QUEUE_UP_DUE:
                return blocked == null ? Act.ADD_RELEASE : Act.UNPRESS;
            case UNPRESS_DUE:
                return Act.UNPRESS_IF_UP;
            default:
                return Act.NONE;
        }
    }

    /**
     * A press about to be added while its key is already counted on elsewhere
     * is not counted, unless it is a hold.
     */
    static Act beforeAdd(Act act, String countedOn, boolean hold) {
        // A hold is still counted when its key is already counted elsewhere.
        return act == Act.ADD_PRESS && countedOn != null && !hold ? Act.NOT_COUNTED : act;
    }

    /** What a press does when its hold ends. */
    static Act atEnd(Stage stage) {
        return stage == Stage.DOWN ? Act.LET_GO : Act.NONE;
    }

    /** Whether anything may use the hold of a press at the stage. */
    static boolean holdRuns(Stage stage) {
        return stage == Stage.DOWN;
    }

    /** What ending the hold of a press at the stage has to undo. */
    static Act onHoldEnd(Stage stage) {
        switch (stage) {
            case QUEUE_DUE:
                return Act.CANCEL;
            case DOWN:
                return Act.LET_GO;
            default:
                return Act.NONE;
        }
    }

    /** What a press at the stage does when the window loses focus. */
    static Act onFocusLost(Stage stage) {
        switch (stage) {
            case QUEUE_DUE:
                return Act.CANCEL;
            case QUEUE_UP_DUE:
            case UNPRESS_DUE:
                return Act.UNPRESS;
            case DOWN:
                return Act.LET_GO;
            default:
                return Act.NONE;
        }
    }

    /** What a press does when its key is taken by something else: a due release is dropped. */
    static Act onKeyTaken(Stage stage) {
        // Only a due release is dropped. Every other stage carries on.
        return stage == Stage.QUEUE_UP_DUE ? Act.DROP : Act.NONE;
    }

    /** Whether a press takes the key it asks the user for. */
    static boolean takesKey(boolean hold, boolean queued, boolean setsState) {
        // A queued press never takes the key.
        return !queued && (hold || setsState);
    }

    /** Where a press stands once its inspection's act has been carried out. */
    static Stage after(Stage stage, Act act, boolean queued) {
        switch (act) {
            case ADD_PRESS:
                return Stage.DOWN;
            case LET_GO:
                // A queued press still owes its release and moves to QUEUE_UP_DUE. A direct press
                // ends here.
                return queued ? Stage.QUEUE_UP_DUE : Stage.OVER;
            case ADD_RELEASE:
                return Stage.UNPRESS_DUE;
            case CANCEL:
            case NOT_COUNTED:
            case UNPRESS:
            case UNPRESS_IF_UP:
            case DROP:
                return Stage.OVER;
            default:
                return stage;
        }
    }

    /**
     * The order to inspect a batch in: every press with a release due first,
     * then the rest, each group in list order.
     */
    static List<Integer> startOrder(List<Stage> stages) {
        // Each group keeps list order, the result holds indices into stages, and an empty list
        // gives an empty order.
        List<Integer> order = new ArrayList<Integer>(stages.size());
        for (int i = 0; i < stages.size(); i++) {
            if (releases(stages.get(i)))
                order.add(i);
        }
        for (int i = 0; i < stages.size(); i++) {
            if (!releases(stages.get(i)))
                order.add(i);
        }
        return order;
    }

    private static boolean releases(Stage stage) {
        return stage == Stage.QUEUE_UP_DUE || stage == Stage.UNPRESS_DUE;
    }
}
