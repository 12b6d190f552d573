package com.veldemex.agenttesttoolkit.client.menu;

import java.util.List;

/**
 * Decides how a question screen is handled, following the armed
 * onQuestion setting: confirm, cancel or report.
 */
final class QuestionAnswers {

    static final String ACKNOWLEDGED = "acknowledged";

    static final class Decision {
        final Act act;
        final String kind;
        final boolean yes;
        final boolean twoButtons;
        final String answer;

        Decision(Act act, String kind, boolean yes, boolean twoButtons, String answer) {
            this.act = act;
            this.kind = kind;
            this.yes = yes;
            this.twoButtons = twoButtons;
            this.answer = answer;
        }

        /**
         * Whether this answers a two-button question with cancel.
         */
        boolean ends() {
            // A notice or a confirm answer never ends the handling. Only cancelling a two-button
            // question does.
            return act != Act.REPORT && twoButtons && !yes;
        }
    }

    enum Act {
        /** Reported, not answered. */
        REPORT,
        /** Answered on the next tick. */
        ANSWER_NEXT_TICK,
        /** A startup question, answered by a stand-in screen. */
        STAND_IN
    }

    /**
     * Null means disarmed. "report" reports, "confirm" answers yes, and any other value answers
     * cancel.
     */
    private String onQuestion;

    void arm(String onQuestion) {
        this.onQuestion = onQuestion;
    }

    void disarm() {
        onQuestion = null;
    }

    boolean isArmed() {
        return onQuestion != null;
    }

    /**
     * Decides one opened screen, or returns null when nothing is armed
     * or the screen is no question. A startup question whose text could
     * not be read is reported.
     */
    Decision opened(List<String> hierarchy, String text, boolean readable) {
        if (onQuestion == null || !ConfirmScreens.isQuestion(hierarchy)) {
            return null;
        }
        String kind = ConfirmScreens.questionKind(hierarchy, text);
        boolean startup = ConfirmScreens.isStartupQuestion(hierarchy);
        // Every kind except "notice" has two buttons.
        boolean twoButtons = !"notice".equals(kind);
        // Reporting disarms at once, so only the first question is reported.
        if (onQuestion.equals("report") || (startup && !readable)) {
            onQuestion = null;
            return new Decision(Act.REPORT, kind, false, twoButtons, null);
        }
        boolean yes = "confirm".equals(onQuestion);
        // A notice is answered as acknowledged whatever the setting.
        String answer = !twoButtons ? ACKNOWLEDGED : (yes ? "confirm" : "cancel");
        return new Decision(startup ? Act.STAND_IN : Act.ANSWER_NEXT_TICK, kind, yes, twoButtons, answer);
    }

    /**
     * Returns whether the decision ends the handling, disarming if so.
     */
    boolean answering(Decision decision) {
        if (decision.ends()) {
            onQuestion = null;
        }
        return decision.ends();
    }
}
