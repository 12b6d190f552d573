package com.veldemex.agenttesttoolkit.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.InputEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * The inputs held down or pressed for commands, and the current turn. The timing of each one is in PressStages;
 * this class applies it, feeds the helper queues and writes the records for holds, presses and turns.
 */
final class HeldInputs {

    static final String ROUTE_BINDING = "binding";
    static final String ROUTE_EVENT = "event";
    static final String ROUTE_QUEUE = "queue";
    /** The screen took the input. It does not mean the route was unavailable. */
    static final String REASON_NOT_COUNTED = "notCounted";

    private final Records records;

    interface Records {
        void finish(Minecraft mc, Asked asked, String outcome, String reason, String screen,
                String showing, Map<String, String> fields);

        void screenshotAfter(Asked asked, Map<String, String> fields);
    }

    private final Map<Integer, Hold> holds = new LinkedHashMap<Integer, Hold>();
    private final List<Press> presses = new ArrayList<Press>();
    private final List<Hold> releasing = new ArrayList<Hold>();
    private Turn turn;
    /** A focus loss emulated for a focus-gated command. It never claims the real window lost focus. */
    private boolean focusLost;

    /** One input: the binding it presses, how it is sent, and how far it has gone. */
    private abstract static class Input {
        final Asked asked;
        final KeyBinding binding;
        final int keyCode;
        final boolean raw;
        final boolean queued;
        final boolean keyboard;
        final Map<String, String> fields;
        PressStages.Stage stage;

        Input(Asked asked, KeyBinding binding, boolean raw, boolean queued, Map<String, String> fields) {
            this.asked = asked;
            this.binding = binding;
            this.keyCode = binding.func_151463_i();
            this.raw = raw;
            this.queued = queued;
            // Only a queued input can be a keyboard one: a key code that MouseQueue maps to no
            // button (a negative value) goes to the keyboard queue, and any other goes to the
            // mouse queue.
            this.keyboard = queued && MouseQueue.button(keyCode) < 0;
            this.fields = fields;
            // A queued input waits for the queue; any other is down at once.
            this.stage = queued ? PressStages.Stage.QUEUE_DUE : PressStages.Stage.DOWN;
        }

        abstract boolean keyStep();
    }

    /** A key held for a number of ticks; heldTicks counts the tick ends it has lasted. */
    private static final class Hold extends Input {
        final int askedTicks;
        final boolean focusedAtStart;
        final boolean keyStep;
        int heldTicks;

        Hold(Asked asked, KeyBinding binding, int askedTicks, boolean raw, boolean focusedAtStart,
                boolean keyStep, boolean queued, Map<String, String> fields) {
            super(asked, binding, raw, queued, fields);
            this.askedTicks = askedTicks;
            this.focusedAtStart = focusedAtStart;
            this.keyStep = keyStep;
        }

        boolean keyStep() {
            return keyStep;
        }
    }

    /** A single press of a binding, with what is needed to tell whether it was counted. */
    private static final class Press extends Input {
        final String route;
        final boolean keyStep;
        final boolean setsState;
        final boolean watched;
        /** What countPress reported as the key went down; when set, the press fails as not counted. */
        String countedOn;
        /** The press count expected after this press, or -1. */
        int expected = -1;
        /** Whether the player was using an item while the press was down. */
        boolean handActive;
        /** Another handler consumed the press. */
        boolean takenByEvent;
        /** The press count read just before the input event, or -1. */
        int beforeEvent = -1;

        Press(Asked asked, KeyBinding binding, String route, boolean keyStep, boolean raw,
                boolean watched, Map<String, String> fields) {
            super(asked, binding, raw, ROUTE_QUEUE.equals(route), fields);
            this.route = route;
            this.keyStep = keyStep;
            this.setsState = PressStages.setsState(keyStep, queued);
            this.watched = watched;
        }

        boolean keyStep() {
            return keyStep;
        }
    }

    /** A gradual turn of the player's view over a number of ticks. */
    private static final class Turn {
        final Asked asked;
        final double yaw;
        final double pitch;
        final int ticks;
        final boolean focusedAtStart;
        final Map<String, String> fields;
        int done;

        Turn(Asked asked, double yaw, double pitch, int ticks, boolean focusedAtStart,
                Map<String, String> fields) {
            this.asked = asked;
            this.yaw = yaw;
            this.pitch = pitch;
            this.ticks = ticks;
            this.focusedAtStart = focusedAtStart;
            this.fields = fields;
        }
    }

    HeldInputs(Records records) {
        this.records = records;
    }

    Set<Integer> heldKeyCodes() {
        // This is a snapshot in hold order; later changes to holds do not show in it.
        return Collections.unmodifiableSet(new LinkedHashSet<Integer>(holds.keySet()));
    }

    /** The real window focus, unless a focus loss is being emulated. */
    boolean focused() {
        return Display.isActive() && !focusLost;
    }

    boolean focusEmulatedLost() {
        return focusLost;
    }

    // holds

    String hold(Minecraft mc, Asked asked, KeyBinding binding, int ticks, boolean raw,
                boolean keyStep, Map<String, String> fields) {
        Hold hold = new Hold(asked, binding, ticks, raw, focused(), keyStep, false, fields);
        // Queued inputs on this key react before the new hold replaces any earlier hold on the
        // same key code, since holds keeps one hold per key code.
        takeKey(hold.keyCode);
        holds.put(hold.keyCode, hold);
        KeyBinding.func_74510_a(hold.keyCode, true);
        // The press is counted as soon as the key goes down.
        String countedOn = KeyBindings.countPress(mc.field_71474_y.field_74324_K, binding);
        if (raw) {
            rawDown(hold.keyCode, true);
        }
        return countedOn;
    }

    /** Lets queued inputs on this key react to a new hold taking it; those that end are dropped. */
    private void takeKey(int keyCode) {
        // Only holds being released and queued presses can be affected; a direct press is not.
        List<Input> queued = new ArrayList<Input>(releasing);
        for (Press press : presses) {
            if (press.queued) {
                queued.add(press);
            }
        }
        // This loops over a copy, so removing from presses or releasing inside it is allowed.
        for (Input input : queued) {
            if (input.keyCode != keyCode) {
                continue;
            }
            PressStages.Act act = PressStages.onKeyTaken(input.stage);
            input.stage = PressStages.after(input.stage, act, true);
            if (input.stage == PressStages.Stage.OVER) {
                if (input instanceof Press) {
                    presses.remove(input);
                } else {
                    releasing.remove(input);
                }
            }
        }
    }

    void queueHold(Asked asked, KeyBinding binding, int ticks, boolean raw, Map<String, String> fields) {
        Hold hold = new Hold(asked, binding, ticks, raw, focused(), true, true, fields);
        // A queued hold does not take the key or go down here; tickStart puts it down through the
        // queue.
        holds.put(hold.keyCode, hold);
    }

    // presses

    void press(Minecraft mc, Asked asked, KeyBinding binding, String route, boolean keyStep,
               boolean raw, Map<String, String> fields) {
        // A press is only watched while the player is using an item and the bind is one of the
        // three drained ones.
        boolean watched = mc.field_71439_g != null
                && mc.field_71439_g.func_184587_cr()
                // The use, attack and pick binds are the ones held item handling drains while it holds.
                && drainedWhileHandActive(mc, binding);
        Press press = new Press(asked, binding, route, keyStep, raw, watched, fields);
        // Only some kinds of press take the key from queued inputs already on it.
        if (PressStages.takesKey(false, press.queued, press.setsState)) {
            takeKey(press.keyCode);
        }
        presses.add(press);
        // A queued press goes down at a later tick start through addDown, not here.
        if (press.queued) {
            return;
        }
        putTick(fields, "pressedTick", mc);
        if (press.setsState) {
            KeyBinding.func_74510_a(press.keyCode, true);
        }
        if (raw) {
            rawDown(press.keyCode, true);
        }
        // The press count read after counting becomes the count this press is expected to leave.
        press.countedOn = KeyBindings.countPress(mc.field_71474_y.field_74324_K, binding);
        press.expected = KeyBindings.pressCount(binding);

        if (ROUTE_EVENT.equals(route)) {
            // The event route posts a mouse input event right away, so handlers see the press
            // during this call.
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseInputEvent());
        }
    }

    private static boolean drainedWhileHandActive(Minecraft mc, KeyBinding binding) {
        GameSettings o = mc.field_71474_y;
        return binding == o.field_74312_F || binding == o.field_74313_G || binding == o.field_74322_I;
    }

    // turns

    void turn(Asked asked, double yaw, double pitch, int ticks, Map<String, String> fields) {
        // A new turn replaces any turn in progress, and the old one gets no record here.
        turn = new Turn(asked, yaw, pitch, ticks, focused(), fields);
    }

    // across an action

    /** Gives the holds and the turn the chance to end before the next action. */
    void endForAction(Minecraft mc) {
        // This loops over a copy because advanceHold may remove the hold.
        for (Hold hold : new ArrayList<Hold>(holds.values())) {
            advanceHold(mc, hold, true, false);
        }
        if (turn != null) {
            advanceTurn(mc, true, false);
        }
    }

    // Releases the hold on one key code. Returns whether there was a hold for it at all.
    boolean release(Minecraft mc, int keyCode) {
        Hold hold = holds.get(keyCode);
        if (hold == null) {
            return false;
        }
        release(mc, hold, "released");
        return true;
    }

    // focus (emulated)

    void loseFocus(Minecraft mc) {
        focusLost = true;
        // This loops over a copy because release removes each hold from holds.
        for (Hold hold : new ArrayList<Hold>(holds.values())) {
            release(mc, hold, "focusLost");
        }
        if (turn != null) {
            endTurn(mc, "focusLost");
        }
        List<Input> pending = new ArrayList<Input>(presses);
        pending.addAll(releasing);
        for (Input input : pending) {
            PressStages.Act act;
            // Each performed act moves the stage on, and the loop runs until onFocusLost has
            // nothing left to do for that stage.
            while ((act = PressStages.onFocusLost(input.stage)) != PressStages.Act.NONE) {
                perform(mc, input, act, "noFocus");
            }
        }
    }

    void gainFocus() {
        focusLost = false;
    }

    // tick boundaries

    void tickStart(Minecraft mc) {
        boolean worldOpen = mc.field_71441_e != null && mc.field_71439_g != null;
        // The emulated focus loss ends once the world is closed or the game has focus again.
        if (focusLost && (!worldOpen || mc.field_71415_G)) {
            focusLost = false;
        }

        // The turn moves before any queued input is handled.
        if (turn != null) {
            advanceTurn(mc, false, true);
        }

        // One blocked reason, worked out once, applies to every input this tick.
        String blocked = PressStages.blocked(worldOpen, mc.field_71462_r != null, focusLost);

        // The inputs due this tick are the presses, the holds being released, and the holds still
        // waiting for the queue.
        List<Input> due = new ArrayList<Input>(presses);
        due.addAll(releasing);
        for (Hold hold : holds.values()) {
            if (hold.stage == PressStages.Stage.QUEUE_DUE) {
                due.add(hold);
            }
        }
        List<PressStages.Stage> stages = new ArrayList<PressStages.Stage>(due.size());
        for (Input input : due) {
            stages.add(input.stage);
        }

        // startOrder gives the positions in due in the order they are handled.
        for (int at : PressStages.startOrder(stages)) {
            Input input = due.get(at);
            PressStages.Act act = PressStages.atStart(input.stage, blocked);
            if (act != PressStages.Act.NONE) {
                perform(mc, input, act, blocked);
                continue;
            }
            // Track whether an item is in use while the press is down.
            if (input instanceof Press && input.stage == PressStages.Stage.DOWN && worldOpen) {
                ((Press) input).handActive = mc.field_71439_g.func_184587_cr();
            }
        }

        // Raw state is written again for every down raw input at each tick start and render start.
        reassertRaw();
    }

    void renderStart() {
        reassertRaw();
    }

    void tickEnd(Minecraft mc) {
        // This loops over a copy because perform may remove the press.
        for (Press press : new ArrayList<Press>(presses)) {
            PressStages.Act act = PressStages.atEnd(press.stage);
            if (act != PressStages.Act.NONE) {
                perform(mc, press, act, null);
            }
        }
        // Holds count their tick only after the presses have ended for this tick.
        for (Hold hold : new ArrayList<Hold>(holds.values())) {
            advanceHold(mc, hold, false, true);
        }
    }

    // Around the input event, watched presses note whether their press count drops.

    void beforeInputEvent() {
        for (Press press : presses) {
            if (press.stage == PressStages.Stage.DOWN && press.watched) {
                // A press that is not down or not watched keeps -1, which afterInputEvent ignores.
                press.beforeEvent = KeyBindings.pressCount(press.binding);
            }
        }
    }

    void afterInputEvent() {
        for (Press press : presses) {
            if (press.stage == PressStages.Stage.DOWN && press.watched && press.beforeEvent >= 0
                    && KeyBindings.pressCount(press.binding) < press.beforeEvent) {
                press.takenByEvent = true;
            }
        }
    }

    /**
     * Marks queued mouse presses whose button-down event another handler canceled.
     */
    void mouseEvent(MouseEvent event) {
        // Only canceled button-down events mark a press.
        if (!event.isCanceled() || !event.isButtonstate()) {
            return;
        }
        for (Press press : presses) {
            if (press.stage == PressStages.Stage.DOWN && press.queued && !press.keyboard
                    && MouseQueue.button(press.keyCode) == event.getButton()) {
                press.takenByEvent = true;
            }
        }
    }

    // performing

    private void perform(Minecraft mc, Input input, PressStages.Act act, String reason) {
        String countedOn = null;
        if (act == PressStages.Act.ADD_PRESS) {
            // A key step checks where its press would be counted before it goes down.
            countedOn = input.keyStep() ? KeyBindings.countedOnBeforePress(input.binding) : null;
            act = PressStages.beforeAdd(act, countedOn, input instanceof Hold);
            // A queue that will not take the press turns it into a refusal with reason
            // "routeUnavailable".
            if (act == PressStages.Act.ADD_PRESS && !addDown(mc, input)) {
                act = PressStages.Act.CANCEL;
                reason = "routeUnavailable";
            }
        } else if (act == PressStages.Act.ADD_RELEASE && !queueInput(input, false)) {
            act = PressStages.Act.UNPRESS;
        }

        if (act == PressStages.Act.CANCEL) {
            cancel(mc, input, reason);
        } else if (act == PressStages.Act.NOT_COUNTED) {
            notCounted(mc, (Press) input, countedOn);
        } else if (act == PressStages.Act.ADD_PRESS && input instanceof Hold) {
            started(mc, (Hold) input, countedOn);
        } else if (act == PressStages.Act.LET_GO) {
            letGo(mc, (Press) input);
        } else if (act == PressStages.Act.UNPRESS
                || (act == PressStages.Act.UNPRESS_IF_UP && !realDown(input))) {
            unpress(input.keyCode);
        }

        // The stage moves on by the act that was actually performed, which may differ from the one
        // first asked for.
        input.stage = PressStages.after(input.stage, act, input.queued);
        if (input.stage == PressStages.Stage.OVER) {
            if (input instanceof Press) {
                presses.remove(input);
            } else {
                releasing.remove(input);
                // Whatever was in the queue is off it now, so this key is free for the next hold.
                if (holds.get(input.keyCode) == input) {
                    holds.remove(input.keyCode);
                }
            }
        }
    }

    /**
     * Puts the input down through the queue. Returns false when the queue would not take it.
     */
    private boolean addDown(Minecraft mc, Input input) {
        if (!(input instanceof Press)) {
            if (!queueInput(input, true)) {
                return false;
            }
            putTick(input.fields, "pressedTick", mc);
            return true;
        }
        Press press = (Press) input;
        int before = KeyBindings.pressCount(press.binding);
        // Item use is sampled when the queued press goes down, and again at each tick start while
        // it stays down.
        press.handActive = mc.field_71439_g.func_184587_cr();
        if (!queueInput(press, true)) {
            return false;
        }
        // A count that cannot be read leaves nothing to compare against; for example, a count of 3
        // before gives an expected 4.
        press.expected = before < 0 ? -1 : before + 1;
        putTick(press.fields, "pressedTick", mc);
        return true;
    }

    private void started(Minecraft mc, Hold hold, String countedOn) {
        if (hold.raw) {
            rawDown(hold.keyCode, true);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>(hold.fields);
        if (countedOn != null) {
            fields.put("countedOn", countedOn);
        }
        records.finish(mc, hold.asked, "started", null, PlayerInput.screenName(mc.field_71462_r), null, fields);
    }

    private static boolean queueInput(final Input input, final boolean down) {
        if (input.keyboard) {
            return KeyQueue.CHOICE.add(queue -> queue.add(input.keyCode, down));
        }
        return MouseQueue.CHOICE.add(queue -> queue.add(MouseQueue.button(input.keyCode), down));
    }

    /** The key as the device reports it. */
    private static boolean realDown(Input input) {
        try {
            return input.keyboard
                    ? Keyboard.isKeyDown(input.keyCode)
                    : Mouse.isButtonDown(MouseQueue.button(input.keyCode));
        } catch (RuntimeException noDevice) {
            return false;
        }
    }

    // letting go

    /**
     * Lets go of the binding state, unless a hold or another press that is down still keeps the key.
     */
    private void unpress(int keyCode) {
        // The binding stays down while a hold, or a down press that sets state, still uses this
        // key code.
        if (holds.containsKey(keyCode)) {
            return;
        }
        for (Press press : presses) {
            if (press.keyCode == keyCode && press.setsState && press.stage == PressStages.Stage.DOWN) {
                return;
            }
        }
        KeyBinding.func_74510_a(keyCode, false);
    }

    // outcomes

    private void cancel(Minecraft mc, Input input, String reason) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // The input's fields go into the record only for a key step.
        if (input.keyStep()) {
            fields.putAll(input.fields);
        }
        // When no route was available, the queue's failure goes in as the detail.
        Map<String, String> refused = new LinkedHashMap<String, String>();
        if ("routeUnavailable".equals(reason)) {
            String failure = (input.keyboard ? KeyQueue.CHOICE.state() : MouseQueue.CHOICE.state()).takeFailureName();
            if (failure != null) {
                refused.put("detail", failure);
            }
        }
        // The input's own fields come after the detail, so they can override it; the route
        // defaults to the queue.
        refused.putAll(fields);
        if (!refused.containsKey("route")) {
            refused.put("route", ROUTE_QUEUE);
        }
        records.finish(mc, input.asked, "refused", reason, PlayerInput.screenName(mc.field_71462_r), null, refused);
    }

    private void notCounted(Minecraft mc, Press press, String countedOn) {
        Map<String, String> fields = new LinkedHashMap<String, String>(press.fields);
        fields.put("countedOn", countedOn);
        records.finish(mc, press.asked, "failed", REASON_NOT_COUNTED,
                PlayerInput.screenName(mc.field_71462_r), null, fields);
    }

    private void letGo(Minecraft mc, Press press) {
        Hold hold = holds.get(press.keyCode);
        // Binding state and raw state are left alone when a hold on the key still needs them.
        if (press.setsState && hold == null) {
            KeyBinding.func_74510_a(press.keyCode, false);
        }
        if (press.raw && (hold == null || !hold.raw)) {
            rawDown(press.keyCode, false);
        }

        Map<String, String> fields = new LinkedHashMap<String, String>(press.fields);
        putTick(fields, "releasedTick", mc);
        if (press.watched) {
            int after = KeyBindings.pressCount(press.binding);
            // Whether the press was taken can only be judged when both the expected and the final
            // counts were readable.
            fields.put("taken", PressTaken.taken(press.expected >= 0 && after >= 0, press.takenByEvent,
                    press.expected, after, press.handActive));
        }

        String screen = PlayerInput.screenName(mc.field_71462_r);
        // A press that was not counted fails, even though it was let go.
        if (press.countedOn != null) {
            fields.put("countedOn", press.countedOn);
            records.finish(mc, press.asked, "failed", REASON_NOT_COUNTED, screen, null, fields);
        } else {
            records.finish(mc, press.asked, "done", null, screen, null, fields);
        }
    }

    // hold release

    private void advanceHold(Minecraft mc, Hold hold, boolean nextAction, boolean tickEnd) {
        // At a tick end, only a running hold counts a tick or is checked for release.
        if (tickEnd && !PressStages.holdRuns(hold.stage)) {
            return;
        }
        if (tickEnd) {
            hold.heldTicks++;
        }
        boolean worldOpen = mc.field_71441_e != null && mc.field_71439_g != null;
        // Dying is only checked with a world open, since died reads the player.
        String released = HoldRelease.reason(worldOpen, worldOpen && !died(mc), mc.field_71462_r != null,
                hold.focusedAtStart, focused(), nextAction, hold.heldTicks, hold.askedTicks);
        if (released == null) {
            if (PressStages.holdRuns(hold.stage)) {
                // The binding is set down again on every check while the hold runs.
                KeyBinding.func_74510_a(hold.keyCode, true);
            }
            return;
        }
        release(mc, hold, released);
    }

    /**
     * Ends a hold. A queued hold is released through the queue, or canceled when its stage says so; any other
     * lets go of the binding at once.
     */
    private void release(Minecraft mc, Hold hold, String reason) {
        if (hold.queued) {
            // A queued hold leaves holds and moves to releasing, so its release goes through the
            // queue at a later tick start. If its stage says cancel, it is refused instead and
            // gets no "done" record.
            PressStages.Act act = PressStages.onHoldEnd(hold.stage);
            if (act == PressStages.Act.CANCEL) {
                perform(mc, hold, act, reason);
                return;
            }
            holds.remove(hold.keyCode);
            hold.stage = PressStages.after(hold.stage, act, true);
            releasing.add(hold);
        } else {
            holds.remove(hold.keyCode);
            KeyBinding.func_74510_a(hold.keyCode, false);
        }
        if (hold.raw) {
            rawDown(hold.keyCode, false);
        }

        // A hold released before any tick ended drains the presses still pending on its binding.
        if (hold.heldTicks == 0 && !hold.queued) {
            while (hold.binding.func_151468_f()) {
            }
        }

        Map<String, String> fields = new LinkedHashMap<String, String>(hold.fields);
        fields.put("heldTicks", String.valueOf(hold.heldTicks));
        fields.put("released", reason);
        if (hold.keyStep) {
            // The released tick is recorded only for a key step.
            putTick(fields, "releasedTick", mc);
        }
        records.finish(mc, hold.asked, "done", null, PlayerInput.screenName(mc.field_71462_r), null, fields);
    }

    // turns

    private void advanceTurn(Minecraft mc, boolean nextAction, boolean tickStart) {
        Turn t = turn;
        boolean worldOpen = mc.field_71441_e != null && mc.field_71439_g != null;
        // A turn ends under the same rules as a hold, using its finished steps as the held ticks.
        String reason = HoldRelease.reason(worldOpen, worldOpen && !died(mc), mc.field_71462_r != null,
                t.focusedAtStart, focused(), nextAction, t.done, t.ticks);
        // Steps only happen at tick start; a check before the next action can only end the turn.
        if (reason == null && tickStart) {
            t.done++;
            mc.field_71439_g.func_70082_c(Aim.mouseYaw(Aim.step(t.yaw, t.ticks, t.done)),
                    Aim.mousePitch(Aim.step(t.pitch, t.ticks, t.done)));
            // The turn reports "done" once it has made its asked number of steps.
            if (t.done >= t.ticks) {
                reason = "done";
            }
        }
        if (reason != null) {
            endTurn(mc, reason);
        }
    }

    private void endTurn(Minecraft mc, String reason) {
        Turn t = turn;
        turn = null;
        Map<String, String> fields = new LinkedHashMap<String, String>(t.fields);
        // The end angles are recorded only while a player exists.
        if (mc.field_71439_g != null) {
            fields.put("endYaw", angle(mc.field_71439_g.field_70177_z));
            fields.put("endPitch", angle(mc.field_71439_g.field_70125_A));
        }
        fields.put("turnTicks", String.valueOf(t.done));
        fields.put("released", reason);
        records.finish(mc, t.asked, "done", null, PlayerInput.screenName(mc.field_71462_r), null, fields);
    }

    // raw keys

    private void reassertRaw() {
        for (Hold hold : holds.values()) {
            if (hold.raw && hold.stage == PressStages.Stage.DOWN) {
                rawDown(hold.keyCode, true);
            }
        }
        for (Press press : presses) {
            if (press.raw && press.stage == PressStages.Stage.DOWN) {
                rawDown(press.keyCode, true);
            }
        }
    }

    private static void rawDown(int keyCode, boolean down) {
        RawKeys.Choice.write(keyCode, down);
    }

    // what the live screen gives back

    static boolean died(Minecraft mc) {
        // This reads the player without a null check, so callers must know a player exists.
        return mc.field_71439_g.field_70128_L
                || mc.field_71439_g.func_110143_aJ() <= 0.0F
                || mc.field_71462_r instanceof GuiGameOver;
    }

    static void putTick(Map<String, String> fields, String name, Minecraft mc) {
        if (mc.field_71441_e != null) {
            // Without a world, the field is left out.
            fields.put(name, String.valueOf(mc.field_71441_e.func_82737_E()));
        }
    }

    static String angle(double value) {
        // Locale.ROOT keeps the decimal point a dot; for example, -45.5 gives "-45.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
