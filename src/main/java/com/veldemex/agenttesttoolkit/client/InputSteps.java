/*
 * Runs one asked input step on the client, choosing its handler by the step name and, for some
 * steps, the mode. Every step first needs a world and a player, then keys, view, focus and key
 * release run even under an open screen, while the other steps are refused there. Handlers check
 * their refusals in a fixed order and end the record through refuse, or act and then either finish
 * the record themselves or hand the press, hold or turn to held. The held inputs and the records
 * object are shared by all handlers, and the route checks return true only after they have already
 * finished the record.
 */
package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.inbox.InputOptions;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.opengl.Display;

/**
 * The input steps, each of which either runs or finishes its record with
 * the reason it was refused.
 */
final class InputSteps {

    /**
     * Refusal reason for a face step whose input carries no aim point.
     */
    static final String REASON_NO_TARGET = "noTarget";
    /**
     * Refusal reason when focus is to be regained while the game window is not active.
     */
    static final String REASON_NO_REAL_FOCUS = "noRealFocus";

    /**
     * Keeps the keys being pressed or held; its key codes drive the held refusal, and its press,
     * hold, release, turn and focus calls do the acting.
     */
    private final HeldInputs held;
    /**
     * Finishes each asked record with its outcome and screen, and arranges screenshots after a
     * step.
     */
    private final HeldInputs.Records records;

    InputSteps(HeldInputs held, HeldInputs.Records records) {
        this.held = held;
        this.records = records;
    }

    // Needs a world to act in, then hands the step to its handler
    void take(Minecraft minecraft, Asked asked, boolean screenOpen) {
        // The screen name is read before the step acts, so records show the screen that was open
        // when the request was taken.
        InputOptions options = asked.options();
        String step = options.getStep();
        String screenName = PlayerInput.screenName(minecraft.field_71462_r);
        // The checks are field_71441_e and field_71439_g, the client's world and player; when
        // either is missing, the step is refused as noWorld before any handler runs.
        if (minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
            refuse(minecraft, asked, "noWorld", new LinkedHashMap<>());
            return;
        }
        // The order of these branches matters: steps placed before the screenOpen check run under
        // a screen. Any step not named here, such as face or look, falls through to turn.
        if ("keys".equals(step)) {
            list(minecraft, asked, options);
        } else if ("view".equals(step)) {
            view(minecraft, asked, options, screenName);
        } else if ("focus".equals(step)) {
            focus(minecraft, asked, options, screenName);
        } else if ("key".equals(step) && "release".equals(options.getMode())) {
            // Releasing is allowed even while a screen is open
            key(minecraft, asked, options, screenName);
        } else if (screenOpen) {
            // An open screen takes the input, so pressing steps are refused
            refuse(minecraft, asked, "screenOpen", new LinkedHashMap<>());
        } else if ("key".equals(step)) {
            key(minecraft, asked, options, screenName);
        } else if ("use".equals(step) || "attack".equals(step)) {
            click(minecraft, asked, options, screenName);
        } else if ("hold".equals(step)) {
            hold(minecraft, asked, options, screenName);
        } else {
            turn(minecraft, asked, options, screenName);
        }
    }

    // Keys: log every binding whose name starts with the given prefix
    private void list(Minecraft minecraft, Asked asked, InputOptions options) {
        // A snapshot of all bindings is taken once, so the listing and the truncation count below
        // see the same entries.
        List<KeyLookup.Entry> entries = KeyBindings.entries(minecraft.field_71474_y.field_74324_K);
        List<KeyLookup.Listed> listed = KeyLookup.list(entries, options.getName());
        for (KeyLookup.Listed each : listed) {
            LogRecord record = LogRecord.of(EventType.KEY_BINDING)
                    .add("side", "CLIENT")
                    .add("binding", each.entry.name)
                    .add("category", each.entry.category)
                    .add("keyCode", each.entry.keyCode)
                    .add("key", each.entry.keyName)
                    .add("modifier", each.entry.modifier)
                    .add("context", each.entry.context);
            if (each.duplicate) {
                record.add("duplicate", true);
            }
            ToolkitLog.write(record.add("requestTick", asked.requestTick()));
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("listed", String.valueOf(listed.size()));
        // Truncated compares all matches with what was listed; for example, 350 matching names
        // give listed 300 and truncated true, because KeyLookup.list stops at MAX_LISTED.
        result.put("truncated", String.valueOf(KeyLookup.matching(entries, options.getName()) > listed.size()));
        records.finish(minecraft, asked, "done", null, PlayerInput.screenName(minecraft.field_71462_r), null, result);
    }

    // Key: press, hold or release a named binding
    private void key(Minecraft minecraft, Asked asked, InputOptions options, String screenName) {
        // find refuses an unknown name, a name registered twice, or a binding with key code 0, so
        // every key code past this point is nonzero.
        KeyLookup.Found found = KeyLookup.find(KeyBindings.entries(minecraft.field_71474_y.field_74324_K), options.getName());
        if (found.refusal != null) {
            refuse(minecraft, asked, found.refusal, new LinkedHashMap<String, String>());
            return;
        }
        KeyBinding binding = minecraft.field_71474_y.field_74324_K[found.index];
        int keyCode = binding.func_151463_i();
        Map<String, String> result = new LinkedHashMap<>();
        result.put("binding", options.getName());
        result.put("keyCode", String.valueOf(keyCode));
        result.put("modifier", KeyBindings.modifier(binding));
        result.put("context", KeyBindings.context(binding));
        // Release is handled before the held check, so a held key can always be let go; wasHeld
        // reports whether held.release found it held.
        if ("release".equals(options.getMode())) {
            result.put("wasHeld", String.valueOf(held.release(minecraft, keyCode)));
            records.finish(minecraft, asked, "done", null, screenName, null, result);
            return;
        }
        // While holds are kept, a key already held cannot be pressed again
        String heldRefusal = HoldRelease.heldRefusal(options.isKeepHold(), keyCode, held.heldKeyCodes());
        if (heldRefusal != null) {
            refuse(minecraft, asked, heldRefusal, result);
            return;
        }
        // The raw check comes before the route check, so a raw mouse binding is refused as
        // mouseBinding whatever the route.
        if (options.isRaw() && refuseRaw(minecraft, asked, keyCode, result)) {
            return;
        }
        String route = options.getRoute();
        boolean queued = "queue".equals(route);
        boolean press = "press".equals(options.getMode());
        if (queued && refuseKeyQueue(minecraft, asked, keyCode, result)) {
            return;
        }
        // The route label records raw use as a suffix, for example "queue+raw".
        result.put("route", route + (options.isRaw() ? "+raw" : ""));
        // A press hands the result to held.press and finishes no record here.
        if (press) {
            records.screenshotAfter(asked, result);
            held.press(minecraft, asked, binding, route, true, options.isRaw(), result);
            return;
        }
        result.put("ticks", String.valueOf(options.getTicks()));
        // A queued hold records no pressed tick here
        if (queued) {
            records.screenshotAfter(asked, result);
            held.queueHold(asked, binding, options.getTicks(), options.isRaw(), result);
            return;
        }
        // The pressed tick is taken before held.hold, so it is the tick on which the hold begins.
        HeldInputs.putTick(result, "pressedTick", minecraft);
        records.screenshotAfter(asked, result);
        String countedOn = held.hold(minecraft, asked, binding, options.getTicks(), options.isRaw(), true, result);
        // The started record is a copy that also says where the press was counted
        Map<String, String> active = new LinkedHashMap<>(result);
        if (countedOn != null) {
            active.put("countedOn", countedOn);
        }
        records.finish(minecraft, asked, "started", null, screenName, null, active);
    }

    // Hold: keep use or attack pressed for some ticks
    private void hold(Minecraft minecraft, Asked asked, InputOptions options, String screenName) {
        KeyBinding binding;
        // Mode use picks field_74313_G, the use binding; any other mode picks field_74312_F, the
        // attack binding.
        if ("use".equals(options.getMode())) {
            binding = minecraft.field_71474_y.field_74313_G;
        } else {
            binding = minecraft.field_71474_y.field_74312_F;
        }
        int keyCode = binding.func_151463_i();
        Map<String, String> result = new LinkedHashMap<>();
        // An unbound binding cannot be held
        if (keyCode == 0) {
            refuse(minecraft, asked, "unbound", result);
            return;
        }
        String heldRefusal = HoldRelease.heldRefusal(options.isKeepHold(), keyCode, held.heldKeyCodes());
        if (heldRefusal != null) {
            refuse(minecraft, asked, heldRefusal, result);
            return;
        }
        result.put("input", options.getMode());
        result.put("ticks", String.valueOf(options.getTicks()));
        // The target under the crosshair and the main-hand item are described; if either throws,
        // the record is finished as failed with the exception's simple name and an empty map, so a
        // partial description is dropped.
        try {
            PlayerInput.describeTarget(minecraft, minecraft.field_71476_x, result);
            PlayerInput.describeHeld(minecraft.field_71439_g.func_184614_ca(), result);
        } catch (RuntimeException failure) {
            records.finish(minecraft, asked, "failed", failure.getClass().getSimpleName(), screenName, null, new LinkedHashMap<String, String>());
            return;
        }
        // The hold gets its own map with only the input name, apart from the result that carries
        // target and item.
        Map<String, String> details = new LinkedHashMap<>();
        details.put("input", options.getMode());
        // The hold gets only the input name for its own release record
        held.hold(minecraft, asked, binding, options.getTicks(), false, false, details);
        // The screenshot is arranged and the record finished only after held.hold has started the
        // hold.
        records.screenshotAfter(asked, result);
        records.finish(minecraft, asked, "started", null, screenName, null, result);
    }

    /**
     * Click: a single use or attack press, checked like hold but with a route, and finished
     * through held.press rather than here.
     */
    private void click(Minecraft minecraft, Asked asked, InputOptions options, String screenName) {
        KeyBinding binding;
        if ("use".equals(options.getStep())) {
            binding = minecraft.field_71474_y.field_74313_G;
        } else {
            binding = minecraft.field_71474_y.field_74312_F;
        }
        int keyCode = binding.func_151463_i();
        Map<String, String> result = new LinkedHashMap<>();
        if (keyCode == 0) {
            refuse(minecraft, asked, "unbound", result);
            return;
        }
        String heldRefusal = HoldRelease.heldRefusal(options.isKeepHold(), keyCode, held.heldKeyCodes());
        if (heldRefusal != null) {
            refuse(minecraft, asked, heldRefusal, result);
            return;
        }
        String route = options.getRoute();
        // The queue route is checked before the target is described
        if ("queue".equals(route) && refuseQueue(minecraft, asked, keyCode, result)) {
            return;
        }
        try {
            PlayerInput.describeTarget(minecraft, minecraft.field_71476_x, result);
            PlayerInput.describeHeld(minecraft.field_71439_g.func_184614_ca(), result);
        } catch (RuntimeException failure) {
            records.finish(minecraft, asked, "failed", failure.getClass().getSimpleName(), screenName, null, new LinkedHashMap<String, String>());
            return;
        }
        result.put("route", route);
        records.screenshotAfter(asked, result);
        held.press(minecraft, asked, binding, route, false, false, result);
    }

    // Turn: toward an aim point, or to given angles
    private void turn(Minecraft minecraft, Asked asked, InputOptions options, String screenName) {
        EntityPlayerSP player = minecraft.field_71439_g;
        Map<String, String> result = new LinkedHashMap<>();
        double targetYaw;
        double targetPitch;
        if ("face".equals(options.getStep())) {
            // A face step needs the aim point carried by the asked input; without it nothing
            // turns.
            if (!asked.input.isAimed()) {
                refuse(minecraft, asked, InputSteps.REASON_NO_TARGET, result);
                return;
            }
            // The aim is taken from eye level: field_70163_u plus func_70047_e, the player's y
            // position plus eye height, with the current yaw given as the starting angle.
            double[] aim = Aim.toward(player.field_70177_z,
                    player.field_70165_t, player.field_70163_u + player.func_70047_e(), player.field_70161_v,
                    asked.input.getAimX(), asked.input.getAimY(), asked.input.getAimZ());
            targetYaw = aim[0];
            targetPitch = aim[1];
            result.put("aimX", HeldInputs.angle(asked.input.getAimX()));
            result.put("aimY", HeldInputs.angle(asked.input.getAimY()));
            result.put("aimZ", HeldInputs.angle(asked.input.getAimZ()));
        } else {
            targetYaw = options.getYaw();
            // Given angles are used as they are for yaw, but pitch is clamped to the range Aim
            // allows.
            targetPitch = Aim.clampPitch(options.getPitch());
        }
        // The starting angles are recorded for every turn
        result.put("startYaw", HeldInputs.angle(player.field_70177_z));
        result.put("startPitch", HeldInputs.angle(player.field_70125_A));
        // Yaw goes through Aim.yawChange, while pitch is a plain difference; for example, pitch 10
        // toward target 40 gives a change of 30.
        double yaw = Aim.yawChange(player.field_70177_z, targetYaw);
        double pitch = targetPitch - player.field_70125_A;
        // Only a look step can spread its turn over ticks; face and any other fallback step always
        // turn at once.
        int over = "look".equals(options.getStep()) ? options.getOver() : 0;
        if (over > 0) {
            // Spread over the given number of ticks
            result.put("over", String.valueOf(over));
            records.screenshotAfter(asked, result);
            held.turn(asked, yaw, pitch, over, result);
            // The started record gets a copy of result as it stands now, separate from the map
            // handed to held.turn.
            records.finish(minecraft, asked, "started", null, screenName, null, new LinkedHashMap<>(result));
            return;
        } else {
            // The change is converted by Aim before being given to the player's turn call, which
            // applies it to the current angles.
            player.func_70082_c(Aim.mouseYaw(yaw), Aim.mousePitch(pitch));
            // Refresh what the crosshair points at for the new angles
            minecraft.field_71460_t.func_78473_a(1.0f);
        }
        result.put("endYaw", HeldInputs.angle(player.field_70177_z));
        result.put("endPitch", HeldInputs.angle(player.field_70125_A));
        // An immediate turn takes no ticks
        result.put("turnTicks", "0");
        if ("face".equals(options.getStep())) {
            // A failure to describe the new target is ignored, so a face turn is still finished as
            // done with its angles.
            try {
                PlayerInput.describeTarget(minecraft, minecraft.field_71476_x, result);
            } catch (RuntimeException ignored) {
            }
        }
        records.screenshotAfter(asked, result);
        records.finish(minecraft, asked, "done", null, screenName, null, result);
    }

    // View: switch the camera perspective
    private void view(Minecraft minecraft, Asked asked, InputOptions options, String screenName) {
        // was is field_74320_O, the perspective setting, read before it is overwritten by the
        // index of the asked mode in InputOptions.VIEWS.
        int was = minecraft.field_71474_y.field_74320_O;
        int view = InputOptions.VIEWS.indexOf(options.getMode());
        minecraft.field_71474_y.field_74320_O = view;
        // Redraw the world for the new perspective
        minecraft.field_71438_f.func_174979_m();
        // First person gets the viewing entity's shader, other views none
        minecraft.field_71460_t.func_175066_a(view == 0 ? minecraft.func_175606_aa() : null);
        Map<String, String> result = new LinkedHashMap<>();
        // A previous setting outside VIEWS is recorded as its number rather than a view name.
        result.put("viewWas", was >= 0 && was < InputOptions.VIEWS.size() ? InputOptions.VIEWS.get(was) : String.valueOf(was));
        result.put("view", options.getMode());
        records.screenshotAfter(asked, result);
        records.finish(minecraft, asked, "done", null, screenName, null, result);
    }

    // Focus: emulated; the window itself is not changed
    private void focus(Minecraft minecraft, Asked asked, InputOptions options, String screenName) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("emulated", "true");
        result.put("windowChanged", "false");
        // Only mode gained regains focus; any other mode loses it.
        if ("gained".equals(options.getMode())) {
            // Focus can only be regained while the window really is active
            if (!Display.isActive()) {
                refuse(minecraft, asked, InputSteps.REASON_NO_REAL_FOCUS, result);
                return;
            }
            // held is told of the regained focus before the mouse is grabbed again.
            held.gainFocus();
            minecraft.func_71381_h();
        } else {
            // Lose focus as the game does: let go of held inputs and every
            // binding, then release the mouse
            held.loseFocus(minecraft);
            KeyBinding.func_74506_a();
            minecraft.func_71364_i();
            // Pause when the settings pause on lost focus
            if (minecraft.field_71474_y.field_82881_y) {
                minecraft.func_71385_j();
            }
        }
        records.screenshotAfter(asked, result);
        // The screen is read again after the change as well, since losing focus may pause the game
        // and open a screen.
        records.finish(minecraft, asked, "done", null, screenName, PlayerInput.screenName(minecraft.field_71462_r), result);
    }

    /**
     * Returns true after refusing, so the caller just returns; false means the raw route can be
     * used.
     */
    private boolean refuseRaw(Minecraft minecraft, Asked asked, int keyCode, Map<String, String> result) {
        if (keyCode < 0) {
            // Mouse bindings have negative codes and no raw key
            result.put("detail", "mouseBinding");
            refuse(minecraft, asked, "routeUnavailable", result);
            return true;
        }
        if (RawKeys.Choice.get() != null) {
            return false;
        }
        // The detail is added only when the raw route's state reports a failure name.
        String failure = RawKeys.Choice.state().takeFailureName();
        if (failure != null) {
            result.put("detail", failure);
        }
        refuse(minecraft, asked, "routeUnavailable", result);
        return true;
    }

    private boolean refuseQueue(Minecraft minecraft, Asked asked, int keyCode, Map<String, String> result) {
        // The mouse queue only takes mouse buttons
        if (MouseQueue.button(keyCode) < 0) {
            result.put("detail", "keyboardBinding");
            refuse(minecraft, asked, "routeUnavailable", result);
            return true;
        }
        if (MouseQueue.CHOICE.get() != null) {
            return false;
        }
        return refuseUnavailable(minecraft, asked, MouseQueue.CHOICE.state(), result);
    }

    private boolean refuseKeyQueue(Minecraft minecraft, Asked asked, int keyCode, Map<String, String> result) {
        // A key bound to a mouse button goes through the mouse queue
        if (MouseQueue.button(keyCode) >= 0) {
            return refuseQueue(minecraft, asked, keyCode, result);
        }
        KeyQueue queue = KeyQueue.CHOICE.get();
        if (queue == null) {
            return refuseUnavailable(minecraft, asked, KeyQueue.CHOICE.state(), result);
        }
        // An available key queue still refuses a key it cannot reach, with detail notQueueable.
        if (!queue.reaches(keyCode)) {
            // The key queue cannot send every key
            result.put("detail", "notQueueable");
            refuse(minecraft, asked, "routeUnavailable", result);
            return true;
        }
        return false;
    }

    /**
     * Always refuses and returns true, so callers can return its value directly.
     */
    private boolean refuseUnavailable(Minecraft minecraft, Asked asked, RouteState state, Map<String, String> result) {
        // Refuse with the route's failure, when it has one
        String failure = state.takeFailureName();
        if (failure != null) {
            result.put("detail", failure);
        }
        refuse(minecraft, asked, "routeUnavailable", result);
        return true;
    }

    /**
     * Every refusal reads the screen open at the moment of refusing and records no second screen
     * name.
     */
    private void refuse(Minecraft minecraft, Asked asked, String reason, Map<String, String> result) {
        records.finish(minecraft, asked, "refused", reason, PlayerInput.screenName(minecraft.field_71462_r), null, result);
    }
}
