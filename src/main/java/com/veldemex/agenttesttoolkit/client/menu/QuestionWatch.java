package com.veldemex.agenttesttoolkit.client.menu;

import com.veldemex.agenttesttoolkit.client.screen.ScreenReader;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.client.GuiNotification;
import net.minecraftforge.fml.client.GuiOldSaveLoadConfirm;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.common.StartupQuery;

/**
 * Watches for question screens while a menu request is armed. Each one
 * is answered as the request asks or reported to the owner; what was
 * asked and what was answered are written to the toolkit log.
 */
final class QuestionWatch {

    static final String REASON_QUESTION = "question";
    static final String REASON_CANCELLED = "cancelled";

    /** SRG name of the screen's button handler, looked up at runtime. */
    private static final String ACTION_PERFORMED = "func_146284_a";

    interface Owner {
        /** The question was reported instead of answered. */
        void reported(String kind, String detail);

        /** The question was answered with cancel. */
        void cancelled(String kind);
    }

    private final QuestionAnswers answers = new QuestionAnswers();

    private MenuRequest request;
    private Owner owner;
    private GuiOldSaveLoadConfirm oldSave;
    private QuestionAnswers.Decision oldSaveAnswer;

    /**
     * Drops any old-save answer still pending from an earlier request.
     */
    void arm(MenuRequest request, Owner owner) {
        this.request = request;
        this.owner = owner;
        oldSave = null;
        oldSaveAnswer = null;
        answers.arm(request.getOnQuestion());
    }

    void disarm() {
        answers.disarm();
        request = null;
        owner = null;
        oldSave = null;
        oldSaveAnswer = null;
    }

    /**
     * Handles an opening question screen: reports it, holds it back to
     * be answered on the next tick, or replaces a startup question with
     * a stand-in that answers it.
     */
    void onGuiOpen(GuiOpenEvent event) {
        GuiScreen gui = event.getGui();
        if (!answers.isArmed() || gui == null) {
            return;
        }
        List<String> hierarchy = ScreenReader.hierarchy(gui.getClass());
        if (!ConfirmScreens.isQuestion(hierarchy)) {
            return;
        }
        // The query is read only for startup questions. The text counts as readable only when a
        // query was found.
        StartupQuery query = ConfirmScreens.isStartupQuestion(hierarchy) ? queryOf((GuiNotification) gui) : null;
        String text = query != null ? query.getText() : ConfirmScreens.isOldSave(hierarchy) ? oldSaveText(gui) : null;
        QuestionAnswers.Decision decision = answers.opened(hierarchy, text, query != null);
        if (decision == null) {
            return;
        }
        record("question", decision.kind, null, text);
        if (decision.act == QuestionAnswers.Act.REPORT) {
            // The owner is kept before disarm clears it.
            Owner o = owner;
            disarm();
            o.reported(decision.kind, ConfirmScreens.oneLine(text));
        } else if (decision.act == QuestionAnswers.Act.ANSWER_NEXT_TICK) {
            // Keep the screen from opening; its button is pressed on the next tick.
            event.setCanceled(true);
            oldSave = (GuiOldSaveLoadConfirm) gui;
            oldSaveAnswer = decision;
        } else {
            event.setGui(new Answer(query, decision));
        }
    }

    void tick(final Minecraft mc) {
        // The pending answer is cleared before the press, so a failed press is not tried again.
        final GuiOldSaveLoadConfirm screen = oldSave;
        final QuestionAnswers.Decision decision = oldSaveAnswer;
        // A disarmed watch leaves the pending answer in place, and the next arm clears it.
        if (screen == null || !answers.isArmed()) {
            return;
        }
        oldSave = null;
        oldSaveAnswer = null;
        record("answered", decision.kind, decision.answer, null);
        Owner o = owner;
        boolean ends;
        try {
            // The screen was never opened, so it gets the client first.
            screen.field_146297_k = mc;
            Method action = ObfuscationReflectionHelper
                .findMethod(GuiScreen.class, ACTION_PERFORMED, void.class, new Class[]{GuiButton.class});
            // Disarming before the press means any screen the press opens is not handled as a
            // question of this request.
            ends = answers.answering(decision);
            if (ends) {
                disarm();
            }
            // Button id 0 answers yes and id 1 answers no.
            action.invoke(screen, new GuiButton(decision.yes ? 0 : 1, 0, 0, ""));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An aborted startup query ends quietly, and the owner is not told of a cancel.
            if (cause instanceof StartupQuery.AbortedException) {
                return;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // Checked causes are wrapped so they can be rethrown unchecked.
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException | RuntimeException e) {
            // The button could not be pressed: show the screen and report it.
            disarm();
            mc.func_147108_a(screen);
            o.reported(decision.kind, "notAnswered:" + e.getClass().getSimpleName());
            return;
        }
        if (ends) {
            o.cancelled(decision.kind);
        }
    }

    /**
     * Stands in for a startup question screen and answers the question
     * on its first frame.
     */
    private final class Answer extends GuiNotification {

        private final StartupQuery question;
        private final QuestionAnswers.Decision decision;
        private boolean given;

        Answer(StartupQuery question, QuestionAnswers.Decision decision) {
            super(question);
            this.question = question;
            this.decision = decision;
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            if (given) {
                return;
            }
            given = true;
            // Owner and request are kept before disarm clears them. The owner hears of a cancel
            // only if both were set.
            Owner o = owner;
            MenuRequest r = request;
            record("answered", decision.kind, decision.answer, null);
            boolean ends = answers.answering(decision);
            if (ends) {
                disarm();
            }
            FMLClientHandler.instance().showGuiScreen(null);
            // A one-button notice gets no result, only finish.
            if (decision.twoButtons) {
                question.setResult(decision.yes);
            }
            question.finish();
            if (ends && o != null && r != null) {
                o.cancelled(decision.kind);
            }
        }
    }

    /** Reads the startup query behind a notification screen, or null. */
    private static StartupQuery queryOf(GuiNotification screen) {
        // Returns null on any failure, which leaves a startup question unreadable and therefore
        // reported.
        try {
            Field field = GuiNotification.class.getDeclaredField("query");
            field.setAccessible(true);
            Object value = field.get(screen);
            return value instanceof StartupQuery ? (StartupQuery) value : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Rebuilds the old-save question's text around the save's name.
     */
    private static String oldSaveText(GuiScreen screen) {
        String name = "";
        try {
            Field field = GuiOldSaveLoadConfirm.class.getDeclaredField("saveName");
            field.setAccessible(true);
            Object value = field.get(screen);
            name = value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            name = "";
        }
        return "The world " + name + " contains pre-update modding data";
    }

    /** Writes an action to the toolkit log, tied back by id and step. */
    private void record(String action, String kind, String answer, String text) {
        // After disarm the request is null, so id and step are logged as null.
        MenuRequest r = request;
        LogRecord record = LogRecord.of(EventType.MENU_STEP)
            .add("side", "CLIENT")
            .add("action", action)
            .add("id", r == null ? null : r.getId())
            .add("step", r == null ? null : r.getStep())
            .add("question", kind)
            .add("answer", answer);
        if (text != null) {
            record.add("text", ConfirmScreens.oneLine(text));
        }
        ToolkitLog.write(record);
    }
}
