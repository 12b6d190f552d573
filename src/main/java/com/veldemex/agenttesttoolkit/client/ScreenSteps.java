/*
 * Carries out GUI steps on the open game screen: describing it, scrolling, showing a slot's
 * tooltip, hovering, parking or releasing the pointer, typing, opening a mod config screen and
 * clicking. Tool calls enter through take and menu actions through takeAtMenu; both dispatch by
 * step name and report through an Outcome. A queued click or a typing step spans several ticks and
 * holds the input while the click or typing field is set; meanwhile tool calls that need input
 * wait in a queue, and menu actions are refused as busy. The game's tick and render hooks
 * (tickStart, renderStart, tick) advance the running steps and, when one ends, take the waiting
 * calls. A tooltip step keeps a Drawn record that draw repaints after every screen draw until the
 * screen changes or its ticks run out, and that record's pending call is answered by the first
 * draw through the screen's own method or else by tick.
 */
package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.client.screen.ClickRoute;
import com.veldemex.agenttesttoolkit.client.screen.ConfigScreens;
import com.veldemex.agenttesttoolkit.client.screen.HoverStep;
import com.veldemex.agenttesttoolkit.client.screen.ScreenClicker;
import com.veldemex.agenttesttoolkit.client.screen.ScreenReader;
import com.veldemex.agenttesttoolkit.client.screen.ScreenTargets;
import com.veldemex.agenttesttoolkit.client.screen.TypeStep;
import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.fml.client.config.GuiUtils;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * The GUI steps: screen, scroll, tooltip, hover, pointer, type, config and click.
 */

public final class ScreenSteps {
    /**
     * The step name that describes the open screen; a tooltip result also records it as its route.
     */
    static final String ROUTE_SCREEN = "screen";

    /** The shortest time, in ticks, a tooltip step keeps its tooltip drawn. */
    static final int TOOLTIP_TICKS = 20;

    /** How many ticks past the screenshot delay the tooltip stays drawn. */
    static final int TOOLTIP_PAST_SCREENSHOT = 10;
    /**
     * The name under which tooltipMethod looks up GuiScreen's method taking an ItemStack and two
     * ints.
     */
    private static final String RENDER_TOOL_TIP = "func_146285_a";
    /**
     * The reason a running hover reports when a later click, hover or pointer step cuts it short.
     */
    static final String REASON_NEXT_ACTION = "nextAction";

    /**
     * Shared by all instances and set only inside the synchronized tooltipMethod; once true it
     * stays true, so a failed lookup is not tried again.
     */
    private static boolean resolved;
    private static Method renderToolTip;
    /**
     * Where tool-call results and after-step screenshots go.
     */
    private final HeldInputs.Records records;
    /**
     * Asked only whether emulated focus was lost, as one input to choosing a click or typing
     * route.
     */
    private final HeldInputs held;
    /**
     * One pointer shared by the hover, pointer and queued click steps; it is ticked and rendered
     * first in each frame.
     */
    private final Pointer pointer = new Pointer();
    private final ScreenshotTaker screenshots;
    /**
     * The running hover step, or null; a new hover, click or pointer step ends it first.
     */
    private HoverStep hover;
    /**
     * The queued click that has not finished pressing; while set, input counts as busy.
     */
    private QueuedScreenClick click;
    /**
     * A finished click that still needs ticks before it is over; it does not make input busy.
     */
    private QueuedScreenClick lettingGo;
    /**
     * The running typing step; while set, input counts as busy.
     */
    private TypeStep typing;
    /**
     * Tool calls that arrived while input was busy, taken again when a click or typing step ends.
     */
    private final WaitingSteps<Asked> waiting = new WaitingSteps<>();
    /**
     * The tooltip currently kept on screen by a tooltip step, or null.
     */
    private Drawn drawn;
    /**
     * Collects the lines of tooltips drawn while drawThroughScreen has it armed.
     */
    private final TooltipCapture capture = new TooltipCapture();

    /**
     * The single sink each step reports to; in this class result is "done", "refused" or "failed",
     * and reason is null for done results reported here.
     */
    public interface Outcome {
        void finish(String result, String reason, String screen, String showing, Map<String, String> extra);
    }

    /**
     * A tooltip kept drawn over one container screen for one slot, with the advanced flag and
     * modifier key codes to redraw it with, and a tick countdown.
     */
    private static final class Drawn {
        final GuiContainer screen;
        final Slot slot;
        final boolean advanced;
        final int[] keys;
        int ticksLeft;

        /**
         * The tool call still waiting for its tooltip answer; set only when the screen's tooltip
         * method was found, and cleared once the answer is written.
         */
        Asked pending;

        /**
         * The result fields, screen name, built lines and the modifier state seen while building,
         * kept so a later draw or tick can finish the pending call.
         */
        Map<String, String> fields;
        String screenName;
        List<String> built;
        String builtKeysSeen;

        /**
         * Starts the countdown at the given ticks; the pending fields are filled in by tooltip
         * afterwards.
         */
        Drawn(GuiContainer screen, Slot slot, boolean advanced, int[] keys, int ticks) {
            this.screen = screen;
            this.slot = slot;
            this.advanced = advanced;
            this.keys = keys;
            this.ticksLeft = ticks;
        }
    }

    ScreenSteps(HeldInputs.Records records, HeldInputs held, ScreenshotTaker screenshots) {
        this.records = records;
        this.held = held;
        this.screenshots = screenshots;
    }


    /**
     * Checks that the game has the two fields it needs, sends input steps to the waiting queue
     * while input is busy, then runs the step named in the options.
     */
    void take(Minecraft mc, Asked asked) {
        ScreenOptions options = asked.screenOptions();
        // Without either of these game fields the call is refused as noWorld before any step runs.
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            refuse(mc, asked, "noWorld", new LinkedHashMap<>());
            return;
        }

        String step = options.getStep();
        // Only steps that WaitingSteps counts as using input wait; when the queue declines the
        // call it is refused as busy. A waiting call comes back through take, so it passes these
        // checks again.
        if (inputBusy() && WaitingSteps.usesInput(step)) {
            if (!waiting.offer(asked)) {
                refuse(mc, asked, "busy", new LinkedHashMap<>());
            }
            return;
        }

        Outcome outcome = outcomeOf(mc, asked);
        // The request tick as text, written under the key requestTick on the records the steps
        // log.
        String stamp = String.valueOf(asked.requestTick());

        // Any step not named here, click included, goes to click. Type, config and click are
        // wrapped by pictured so that a done result asks for a screenshot; scroll and tooltip ask
        // for theirs themselves, and describe and hover do not.
        if (ROUTE_SCREEN.equals(step)) {
            describe(mc, asked);
        } else if ("scroll".equals(step)) {
            scroll(mc, asked, options);
        } else if ("tooltip".equals(step)) {
            tooltip(mc, asked, options);
        } else if ("hover".equals(step)) {
            hover(mc, options, asked.requestTick(), "requestTick", stamp, outcome);
        } else if ("pointer".equals(step)) {
            pointer(mc, options, "requestTick", stamp, outcome);
        } else if ("type".equals(step)) {
            type(mc, options, "requestTick", stamp, pictured(asked, outcome));
        } else if ("config".equals(step)) {
            config(mc, options, "requestTick", stamp, pictured(asked, outcome));
        } else {
            click(mc, options, pictured(asked, outcome));
        }
    }

    /**
     * Wraps an outcome so that a done result first asks records for a screenshot after the call,
     * then reports as before; refused and failed results pass straight through.
     */
    private Outcome pictured(Asked asked, Outcome outcome) {
        return (result, reason, screen, showing, fields) -> {
            if ("done".equals(result)) {
                records.screenshotAfter(asked, fields);
            }
            outcome.finish(result, reason, screen, showing, fields);
        };
    }

    /** The same GUI steps, driven from the menu rather than by a tool call. Finished steps complete the
     *  outcome; {@code requestId} tags the client log record. */
    public void takeAtMenu(Minecraft mc, ScreenOptions options, String requestId, Outcome outcome) {
        // A menu action is refused at once rather than queued, so the menu gets an answer in the
        // same call.
        if (inputBusy() && WaitingSteps.usesInput(options.getStep())) {
            outcome.finish("refused", "busy",
                    PlayerInput.screenName(mc.field_71462_r), null, new LinkedHashMap<>());
            return;
        }
        if ("click".equals(options.getStep())) {
            click(mc, options, outcome);
        } else if ("hover".equals(options.getStep())) {
            // The menu has no request tick, so the hover's picture stamp is the current wall-clock
            // time in milliseconds and the request is tagged under id.
            hover(mc, options, System.currentTimeMillis(), "id", requestId, outcome);
        } else if ("pointer".equals(options.getStep())) {
            pointer(mc, options, "id", requestId, outcome);
        } else if ("type".equals(options.getStep())) {
            type(mc, options, "id", requestId, outcome);
        } else if ("config".equals(options.getStep())) {
            config(mc, options, "id", requestId, outcome);
        } else {
            // The screen, scroll and tooltip steps and unknown names are not offered from the menu
            // and are refused as badArguments.
            outcome.finish("refused", "badArguments", PlayerInput.screenName(mc.field_71462_r), null,
                    new LinkedHashMap<>());
        }
    }

    // A queued click or a running typing step owns the game's input until it ends.
    private boolean inputBusy() { return click != null || typing != null; }

    /**
     * Reports a tool call's result through records, which writes it against the asked call.
     */
    private Outcome outcomeOf(Minecraft mc, Asked asked) {
        return (result, reason, screen, showing, fields) ->
                records.finish(mc, asked, result, reason, screen, showing, fields);
    }

    /**
     * Runs at the start of a game tick: the pointer first, then a letting-go click, then the
     * queued click, which may finish here and take waiting calls, then the typing step.
     */
    void tickStart(Minecraft mc) {

        pointer.tickStart(mc);

        // A finished click keeps getting tick starts until it says it is over, and is then
        // dropped.
        if (lettingGo != null) {
            lettingGo.tickStart();
            if (lettingGo.isOver()) lettingGo = null;
        }
        if (click != null) {
            click.tickStart();
            // When the click finished during its tick start, waiting calls may start here,
            // including a new queued click that takes the field again.
            afterClick(mc);
        }

        // The typing step's end is only checked in tick, after its tickEnd.
        if (typing != null) typing.tickStart();
    }

    /**
     * Gives the pointer and a queued click their per-frame call before the frame is drawn.
     */
    void renderStart(Minecraft mc) {
        pointer.renderStart(mc);
        if (click != null) click.renderStart();
    }

    /** Tells the pointer that a screen is opening. */
    void screenOpening(GuiScreen opening) { pointer.screenOpening(opening); }

    /**
     * Moves a finished click to lettingGo and takes waiting calls; an unfinished click is left in
     * place.
     */
    private void afterClick(Minecraft mc) {
        if (click == null) return;

        // A finished click keeps ticking as lettingGo until it is over.
        if (click.isFinished()) {
            // The click field is cleared before takeWaiting so inputBusy sees the input as free
            // and a waiting call can start.
            lettingGo = click;
            click = null;
            takeWaiting(mc);
            return;
        }
    }

    /**
     * Clears an ended typing step and then takes waiting calls, in the same order as afterClick.
     */
    private void afterTyping(Minecraft mc) {
        if (typing == null) return;
        if (typing.isEnded()) {
            typing = null;
            takeWaiting(mc);
        }
    }

    /** The step having ended frees the inputs, and a call may be waiting to use them. */
    private void takeWaiting(Minecraft mc) {
        // Takes queued calls one after another while input stays free; a taken call that starts a
        // click or typing step makes input busy and the rest keep waiting.
        waiting.takeWhileFree(this::inputBusy, asked -> take(mc, asked));
    }

    /**
     * Runs at the end of a game tick: the hover step, the click and typing steps with their end
     * checks, then the tooltip countdown.
     */
    void tick(Minecraft mc) {
        if (hover != null) {
            hover.tick(mc);
            // The field is read again after tick rather than through a local, and an ended step is
            // dropped.
            if (hover != null && hover.isEnded()) hover = null;
        }
        if (click != null) {
            click.tickEnd();
            afterClick(mc);
        }
        if (typing != null) {
            typing.tickEnd();
            afterTyping(mc);
        }

        if (drawn != null) {
            // The tooltip ends when another screen is showing or the countdown reaches zero; a
            // changed screen short-circuits before the decrement. With 20 ticks left, the
            // twentieth tick brings it to 0 and ends it.
            if (mc.field_71462_r != drawn.screen || --drawn.ticksLeft <= 0) {
                Drawn ended = drawn;
                drawn = null;
                // A call not yet answered by a draw is answered now from the lines built when the
                // step started.
                if (ended.pending != null) {
                    writeDrawn(mc, ended, TooltipCapture.choose(true, null, ended.built), ended.builtKeysSeen);
                }
            }
        }
    }

    /** Hands a tooltip's lines to the capture and to a running hover step. */
    void tooltipEvent(RenderTooltipEvent.Pre event) {
        // Every tooltip event reaches the capture, and a running hover also sees the stack and
        // lines.
        capture.offer(event.getLines());
        if (hover != null) hover.tooltip(Minecraft.func_71410_x(), event.getStack(), event.getLines());
    }

    /**
     * Runs after each screen draw and paints the kept tooltip at the slot, either through the
     * screen's own method or from built lines.
     */
    void draw(GuiScreenEvent.DrawScreenEvent.Post event) {
        Drawn d = drawn;
        // Only the screen the tooltip was made on is drawn over; a different screen lets tick end
        // the tooltip.
        if (d == null || event.getGui() != d.screen) return;
        ItemStack stack = d.slot.func_75211_c();
        // When this stack test holds, nothing is drawn this frame, and a pending call waits for a
        // later draw or for tick.
        if (stack.func_190926_b()) return;

        Minecraft mc = Minecraft.func_71410_x();
        // The point is the screen's left and top plus the slot's position fields plus 8 on each
        // axis; for example a left of 100 and a slot field of 44 give x 152.
        int x = d.screen.getGuiLeft() + d.slot.field_75223_e + 8;
        int y = d.screen.getGuiTop() + d.slot.field_75221_f + 8;
        Method method = tooltipMethod();
        // A one-element array so the callable can hand back the modifier state it saw.
        String[] seen = {""};
        List<String> drawnLines;
        try {
            // The asked modifier keys are held while the call runs; the built path returns null
            // lines.
            drawnLines = ModifierKeys.holding(d.keys, new Callable<List<String>>() {
                @Override public List<String> call() throws Exception {
                    seen[0] = ModifierKeys.seen();
                    if (method == null) {
                        drawBuilt(mc, d, stack, x, y);
                        return null;
                    }
                    return drawThroughScreen(mc, method, d, stack, x, y);
                }
            });
        } catch (RuntimeException failure) {
            // A failure drops the kept tooltip so no later frame tries again, and a pending call
            // fails with the exception's simple class name.
            drawn = null;
            if (d.pending != null) {
                Asked asked = d.pending;
                d.pending = null;
                records.finish(mc, asked, "failed", failure.getClass().getSimpleName(),
                        d.screenName, null, new LinkedHashMap<String, String>());
            }
            return;
        }
        // The first draw through the screen's own method answers a pending tooltip step.
        if (d.pending != null && method != null) {
            // The captured lines are offered first and the built lines as the other source;
            // writeDrawn clears pending, so later frames only draw.
            writeDrawn(mc, d, TooltipCapture.choose(true, drawnLines, d.built), seen[0]);
        }
    }

    /**
     * Draws the tooltip by calling the screen's own method with the advanced flag swapped in, and
     * returns the lines the capture saw during that call.
     */
    private List<String> drawThroughScreen(Minecraft mc, Method method, Drawn d, ItemStack stack, int x, int y)
            throws Exception {
        GameSettings settings = mc.field_71474_y;
        // The setting is saved here and restored in the finally block, so the player's own setting
        // is back even when drawing fails.
        boolean was = settings.field_82882_x;
        settings.field_82882_x = d.advanced;
        // Armed just before the call and disarmed in the finally block, so only tooltips from this
        // call are captured.
        capture.arm();
        List<String> lines;
        try {
            method.invoke(d.screen, stack, x, y);
        } catch (InvocationTargetException thrown) {
            Throwable cause = thrown.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } finally {
            settings.field_82882_x = was;
            lines = capture.disarm();
        }
        return lines;
    }

    /**
     * Draws freshly built lines with Forge's GuiUtils between the item tooltip pre and post calls,
     * using the item's font when it gives one and the game's font field otherwise.
     */
    private static void drawBuilt(Minecraft mc, Drawn d, ItemStack stack, int x, int y) {
        List<String> lines = linesOf(mc, d.screen, stack, d.advanced);
        FontRenderer font = stack.func_77973_b().getFontRenderer(stack);
        GuiUtils.preItemToolTip(stack);
        GuiUtils.drawHoveringText(lines, x, y, d.screen.field_146294_l, d.screen.field_146295_m, -1,
                font == null ? mc.field_71466_p : font);
        GuiUtils.postItemToolTip();
    }

    /**
     * Takes the pending call and its fields off the record before finishing, so neither tick nor a
     * later draw can answer the same call twice.
     */
    private void writeDrawn(Minecraft mc, Drawn d, TooltipCapture.Choice choice, String keysSeen) {
        Asked asked = d.pending;
        Map<String, String> fields = d.fields;
        d.pending = null;
        d.fields = null;
        finishTooltip(mc, asked, fields, choice, keysSeen, d.screenName);
    }

    /**
     * Adds the chosen lines to the fields; keysSeen is written only when keys were asked for, and
     * detail only when the choice carries one.
     */
    private void finishTooltip(Minecraft mc, Asked asked, Map<String, String> fields,
                               TooltipCapture.Choice choice, String keysSeen, String screenName) {
        fields.putAll(TooltipLines.fields(choice.lines));
        if (fields.containsKey("keys")) {
            fields.put("keysSeen", keysSeen);
        }
        if (choice.detail != null) {
            fields.put("detail", choice.detail);
        }
        records.finish(mc, asked, "done", null, screenName, null, fields);
    }

    /** Looks up the screen's tooltip drawing method once; null when it cannot be found. */
    private static synchronized Method tooltipMethod() {
        // Resolved is set before the lookup, so a failure leaves the method null for the rest of
        // the run without repeated lookups.
        if (!resolved) {
            resolved = true;
            try {
                // Forge's reflection helper throws when the method is missing, which is caught
                // below and leaves null.
                renderToolTip = ObfuscationReflectionHelper.findMethod(GuiScreen.class, RENDER_TOOL_TIP, void.class,
                        new Class<?>[]{ItemStack.class, int.class, int.class});
            } catch (RuntimeException notFound) {
                renderToolTip = null;
            }
        }
        return renderToolTip;
    }

    /**
     * Reads the open screen, writes its full structure to the log tagged with the request tick,
     * and answers the call with the summary, or with no fields when no screen is open.
     */
    private void describe(Minecraft mc, Asked asked) {
        ScreenReader.Info info = ScreenReader.read(mc, mc.field_71462_r);
        ScreenReader.write(info, "requestTick", String.valueOf(asked.requestTick()));
        Map<String, String> fields = info.screen == null ? new LinkedHashMap<>() : ScreenReader.summary(info);
        // The record carries the structure. The call carries its summary.
        records.finish(mc, asked, "done", null, info.screenName(), null, fields);
    }

    /**
     * Reads the screen, checks it against the expected one, resolves the target to a point, checks
     * the modifier and hotbar key, then picks a route and clicks through the queue or directly.
     */
    private void click(Minecraft mc, ScreenOptions options, Outcome outcome) {
        ScreenReader.Info info = ScreenReader.read(mc, mc.field_71462_r);
        Map<String, String> fields = new LinkedHashMap<>();

        String refusal = ScreenTargets.screenRefusal(info.hierarchy, options.getExpect());
        if (refusal != null) {
            refuse(mc, outcome, refusal, fields);
            return;
        }

        fields.put("target", options.getTarget());
        // Right maps to mouse button 1 and every other mouse value to 0; shift and key clicks rely
        // on their own flags below.
        int button = "right".equals(options.getMouse()) ? 1 : 0;
        int x, y;
        // The slot a `slot` target resolves to; null for a point or a button target.
        Slot slot = null;
        // A slot target clicks the slot view's centre; the picked index is recorded even when the
        // pick is refused.
        if ("slot".equals(options.getTarget())) {
            ScreenTargets.Pick<ScreenTargets.SlotView> pick =
                    ScreenTargets.slot(info.slots, options.getSlot());
            fields.put("slot", String.valueOf(options.getSlot()));
            if (pick.refusal != null) {
                refuse(mc, outcome, pick.refusal, fields);
                return;
            }
            // The live slot is kept so the item and count can be read once the click is done.
            slot = ScreenReader.slot((GuiContainer) info.screen, options.getSlot());
            x = pick.found.centreX();
            y = pick.found.centreY();
            // The inventory key is recorded together with its hotbar number.
            fields.put("mouse", "key".equals(options.getMouse())
                    ? "key" + options.getHotbarKey() : options.getMouse());
        } else if ("button".equals(options.getTarget())) {
            ScreenTargets.Pick<ScreenTargets.Button> pick =
                    ScreenTargets.button(info.buttons, options.getButtonId(), options.getLabel());
            // The asked identifier is recorded first, so even a refused pick shows what was looked
            // for: the id when no label was given, otherwise the label.
            if (options.getLabel().isEmpty()) {
                fields.put("button", String.valueOf(options.getButtonId()));
            } else {
                fields.put("label", options.getLabel());
            }
            // Without a readable button list no button can be found.
            if (!info.buttonsRead) {
                fields.put("detail", "buttonListUnreadable");
                refuse(mc, outcome, "routeUnavailable", fields);
                return;
            }
            if (pick.refusal != null) {
                refuse(mc, outcome, pick.refusal, fields);
                return;
            }
            // The found button's id and label are recorded, whichever of them chose it.
            fields.put("button", String.valueOf(pick.found.id));
            fields.put("label", pick.found.label);
            x = pick.found.centreX();
            y = pick.found.centreY();
            // A button is always pressed with the left mouse button.
            button = 0;
        } else {
            // Any other target clicks the asked coordinates as given.
            x = options.getX();
            y = options.getY();
            fields.put("mouse", options.getMouse());
        }
        fields.put("x", String.valueOf(x));
        fields.put("y", String.valueOf(y));

        // Shift and key are two values of the same mouse option, so at most one of them is true.
        boolean shift = "shift".equals(options.getMouse());
        boolean key = "key".equals(options.getMouse());
        // The inventory key's code, read from the live hotbar binding.
        int keyCode = 0;
        // A shift click needs modifier keys before any route is chosen.
        if (shift && !ModifierKeys.available()) {
            refuse(mc, outcome, "modifierUnavailable", fields);
            return;
        }
        if (key) {
            // Hotbar keys count from 1, so key 1 reads binding index 0; the code is the binding's
            // current key code, and a value of 0 or below is refused as unbound.
            keyCode = mc.field_71474_y.field_151456_ac[options.getHotbarKey() - 1].func_151463_i();
            if (keyCode <= 0) {
                // A key bound to the mouse or to nothing cannot be typed.
                refuse(mc, outcome, "unbound", fields);
                return;
            }
        }
        // An effectively final copy for the anonymous callback.
        int code = keyCode;

        KeyQueue keys = KeyQueue.CHOICE.get();
        // The route depends on the asked route, whether this is a key click, the pointer and mouse
        // queue being present, whether the key queue can deliver (any queue for mouse clicks, one
        // that reaches the key code for key clicks) and lost focus.
        ClickRoute.Choice route = ClickRoute.choose(options.getRoute(), key, pointer.available(),
                MouseQueue.CHOICE.get() != null,
                keys != null && (!key || keys.reaches(code)),
                held.focusEmulatedLost());

        if (shift) fields.put("keys", "shift");
        GuiScreen screen = info.screen;
        Slot clicked = slot;
        // A running hover is cut short before the queued click takes the pointer. pressed is a
        // copy kept for a fallback that runs after this method has returned.
        if ("queue".equals(route.route)) {
            // The queued click reports when it finishes, or falls back to direct when nothing was pressed.
            Map<String, String> queued = new LinkedHashMap<>(fields);
            // A copy, so a fallback to direct starts from the fields without route=queue.
            queued.put("route", "queue");
            endHover(mc);
            // Locals the callback can still read after this method has returned.
            int pressed = button;
            int hotbarKey = options.getHotbarKey();
            // The key code goes to the queued click only for key clicks and is 0 otherwise.
            click = QueuedScreenClick.start(mc, pointer, screen, x, y, button, key ? code : 0, shift, queued,
                    new QueuedScreenClick.Done() {
                        @Override
                        public void finished(String result, String reason, Map<String, String> out) {
                            // The screen and slot captured at the start are used for the report,
                            // even if the screen has changed since.
                            finishClick(mc, outcome, info.screenName(), screen, clicked, result, reason, out);
                        }

                        @Override
                        public void notPressed(String fallback, String detail) {
                            // A press that never happened becomes a direct click with the fallback
                            // name and, when given, its detail.
                            Map<String, String> direct = new LinkedHashMap<>(fields);
                            if (detail != null) direct.put("detail", detail);
                            clickDirect(mc, outcome, info, clicked, x, y, pressed, shift, key, code,
                                    hotbarKey, fallback, direct);
                        }
                    });
            // A null start leaves the click field empty, so input stays free and the direct route
            // runs below.
            if (click != null) return;
            // The queued click could not start; it falls back to direct.
            route = ClickRoute.pointerFailed();
        }

        // Direct clicks, either chosen or after the queue could not start, record the route's
        // fallback.
        clickDirect(mc, outcome, info, slot, x, y, button, shift, key, code,
                options.getHotbarKey(), route.fallback, fields);
    }

    /** Clicks straight on the screen; also the fallback of a queued press that was never pressed. */
    private void clickDirect(Minecraft mc, Outcome outcome, ScreenReader.Info info, Slot slot,
                             int x, int y, int button, boolean shift, boolean key, int keyCode,
                             int hotbarKey, String fallback, Map<String, String> fields) {
        // The direct route needs the screen clicker; without it the call is refused with the
        // clicker's failure as detail.
        if (!ScreenClicker.available()) {
            fields.put("detail", String.valueOf(ScreenClicker.failure()));
            refuse(mc, outcome, "routeUnavailable", fields);
            return;
        }
        // Key clicks hover the slot first, so the clicker must be able to hover.
        if (key && !ScreenClicker.canHover()) {
            fields.put("detail", "noHoveredSlot");
            refuse(mc, outcome, "routeUnavailable", fields);
            return;
        }

        fields.put("route", "direct");
        if (fallback != null) fields.put("fallback", fallback);
        GuiScreen screen = info.screen;
        try {
            if (key) {
                // The hotbar key is typed over the hovered slot instead of a mouse click.
                typeOver(mc, (GuiContainer) screen, slot, hotbarKey, keyCode);
            } else if (shift) {
                // Shift is held across an ordinary left click.
                ModifierKeys.during(ModifierKeys.codes("shift"), new Callable<Void>() {
                    @Override public Void call() throws Exception {
                        ScreenClicker.click(screen, x, y, ScreenClicker.LEFT);
                        return null;
                    }
                });
            } else {
                ScreenClicker.click(screen, x, y, button);
            }
        } catch (Exception failure) {
            // Any failure is reported with the screen from before the click and the one showing
            // now.
            outcome.finish("failed", failure.getClass().getSimpleName(),
                    info.screenName(), PlayerInput.screenName(mc.field_71462_r), fields);
            return;
        }
        finishClick(mc, outcome, info.screenName(), screen, slot, "done", null, fields);
    }

    /** Adds the clicked slot and the carried stack to a finished click, then reports it. */
    private void finishClick(Minecraft mc, Outcome outcome, String screenName, GuiScreen screen, Slot slot,
                             String result, String reason, Map<String, String> fields) {
        // Slot item and count are added only for done clicks while the player field is present,
        // and only when a slot was the target.
        if ("done".equals(result) && mc.field_71439_g != null) {
            if (slot != null) {
                fields.put("item", ScreenReader.itemName(slot.func_75211_c()));
                // The count is 0 when the stack test holds, otherwise the stack's count.
                fields.put("count", String.valueOf(slot.func_75211_c().func_190926_b()
                        ? 0 : slot.func_75211_c().func_190916_E()));
            }
            // The carried stack is only read when the click was on a container screen.
            if (screen instanceof GuiContainer) {
                ItemStack cursor = mc.field_71439_g.field_71071_by.func_70445_o();
                fields.put("cursor", ScreenReader.itemName(cursor));
                fields.put("cursorCount", String.valueOf(cursor.func_190926_b() ? 0 : cursor.func_190916_E()));
            }
        }
        outcome.finish(result, reason, screenName, PlayerInput.screenName(mc.field_71462_r), fields);
    }

    /**
     * Clears the field before cutting the step short, so the hover field is already empty while
     * the old step reports.
     */
    private void endHover(Minecraft mc) {
        if (hover == null) return;
        HoverStep running = hover;
        hover = null;
        running.cutShort(mc, REASON_NEXT_ACTION);
    }

    /**
     * The hover step: moves the pointer to a point on the open screen and holds it there for the asked
     * ticks; the step can take its own screenshot while it holds.
     */
    private void hover(Minecraft mc, ScreenOptions options, long pictureStamp, String requestKey,
                       String requestValue, Outcome outcome) {
        // Refuses when the screen is not the expected one or the pointer cannot be used, then
        // replaces any running hover with a new one.
        GuiScreen open = mc.field_71462_r;
        Map<String, String> fields = new LinkedHashMap<>();
        // With no screen open the hierarchy is empty, and screenRefusal decides from that.
        String refusal = ScreenTargets.screenRefusal(hierarchy(open), options.getExpect());
        if (refusal != null) {
            outcome.finish("refused", refusal, PlayerInput.screenName(open), null, fields);
            return;
        }

        if (!pointer.available()) {
            putDetail(fields, pointer.takeFailureName());
            outcome.finish("refused", "routeUnavailable", PlayerInput.screenName(open), null, fields);
            return;
        }
        // A running hover is ended with nextAction before the new one starts.
        endHover(mc);
        String screenName = PlayerInput.screenName(open);
        // The hover reports through its own callback, naming the screen it started on and the
        // screen showing when it ends.
        hover = HoverStep.start(mc, pointer, open, options.getX(), options.getY(),
                options.getTicks(), options.getItem(), options.getScreenshot(), options.getScreenshotHide(),
                pictureStamp, options.isPark(),
                screenshots, requestKey, requestValue,
                (result, reason, out) -> outcome.finish(result, reason, screenName,
                        PlayerInput.screenName(Minecraft.func_71410_x().field_71462_r), out));
    }

    /**
     * Releases the held pointer, or parks it on a free point of the open screen and holds it
     * there, logging a pointer record either way.
     */
    private void pointer(Minecraft mc, ScreenOptions options, String requestKey, String requestValue, Outcome outcome) {
        GuiScreen open = mc.field_71462_r;
        String screenName = PlayerInput.screenName(open);
        Map<String, String> fields = new LinkedHashMap<>();
        if ("release".equals(options.getPointerAction())) {
            // Null means nothing was held; otherwise the value says whether the pointer was
            // restored. Null gives wasHeld false and restored false; FALSE gives true and false.
            Boolean restored = pointer.release();
            endHover(mc);
            fields.put("wasHeld", String.valueOf(restored != null));
            fields.put("restored", String.valueOf(Boolean.TRUE.equals(restored)));
            writePointer("released", null, fields, requestKey, requestValue);
            outcome.finish("done", null, screenName, null, fields); return;
        }
        // park
        endHover(mc);
        if (open == null) {
            outcome.finish("refused", "noScreen", screenName, null, fields); return;
        }
        if (!pointer.available()) {
            putDetail(fields, pointer.takeFailureName());
            outcome.finish("refused", "routeUnavailable", screenName, null, fields);
            return;
        }
        // A screen with no free point is a failed step, not a refusal, and is logged as such.
        int[] corner = HoverStep.parkingPoint(mc, open);
        if (corner == null) {
            fields.put("parked", "false");
            writePointer("parked", "noFreePoint", fields, requestKey, requestValue);
            outcome.finish("failed", "noFreePoint", screenName, null, fields); return;
        }
        // A hold that could not be taken returns 0.
        long id = pointer.hold(mc, open, corner[0], corner[1], true);
        fields.put("parked", String.valueOf(id != 0L));
        fields.put("x", String.valueOf(corner[0]));
        fields.put("y", String.valueOf(corner[1]));
        if (id == 0L) {
            putDetail(fields, pointer.takeFailureName());
            writePointer("parked", "routeUnavailable", fields, requestKey, requestValue);
            outcome.finish("failed", "routeUnavailable", screenName, null, fields);
            return;
        }
        writePointer("parked", null, fields, requestKey, requestValue);
        outcome.finish("done", null, screenName, null, fields);
    }

    /**
     * Starts a typing step on the open screen through the chosen route; the step runs over later
     * ticks and reports when it ends.
     */
    private void type(Minecraft mc, ScreenOptions options, String requestKey, String requestValue, Outcome outcome) {
        GuiScreen open = mc.field_71462_r;
        String screenName = PlayerInput.screenName(open);
        Map<String, String> fields = new LinkedHashMap<>();
        if (open == null) {
            outcome.finish("refused", "noScreen", screenName, null, fields);
            return;
        }

        // The route is chosen from the asked route, whether a key queue exists and whether focus
        // was lost.
        ClickRoute.Choice route = TypeStep.route(options.getRoute(),
                KeyQueue.CHOICE.get() != null, held.focusEmulatedLost());
        // Refused before a step is started.
        if ("direct".equals(route.route) && !ScreenClicker.available()) {
            putDetail(fields, ScreenClicker.failure());
            outcome.finish("refused", "routeUnavailable", screenName, null, fields);
            return;
        }

        // An empty type key means the text is typed; otherwise the key is pressed the asked number
        // of times and no text is passed.
        boolean text = options.getTypeKey().isEmpty();
        // The typing step runs over later ticks and reports its own result when it ends.
        typing = TypeStep.start(new LiveTyping(mc, open), open, text ? options.getText() : null,
                options.getTypeKey(), options.getTimes(), route, (result, reason, out) -> {
                    // A TYPE record is logged with the step's fields and the request tag before
                    // the outcome is reported.
                    LogRecord record = LogRecord.of(EventType.TYPE)
                            .add("side", "CLIENT").add("screen", screenName).add("result", result)
                            .add("reason", reason);
                    for (Map.Entry<String, String> field : out.entrySet()) {
                        record.add(field.getKey(), field.getValue());
                    }
                    ToolkitLog.write(record.add(requestKey, requestValue));
                    outcome.finish(result, reason, screenName,
                            PlayerInput.screenName(mc.field_71462_r), out);
                });
    }

    /** Opens a mod's config screen, closing an open container first when needed. */
    private void config(Minecraft mc, ScreenOptions options, String requestKey, String requestValue, Outcome outcome) {
        // The screen name is taken before opening, so it names the screen the config was opened
        // from.
        String before = PlayerInput.screenName(mc.field_71462_r);
        String modId = options.getModId();
        ConfigScreens.Opened opened = ConfigScreens.open(ConfigScreens.LOADED, modId, new ConfigScreens.Game() {
            @Override
            public GuiScreen currentScreen() {
                return mc.field_71462_r;
            }

            @Override
            public boolean containerOpen() {
                // A container counts as open only while the player field is present, which
                // closeContainer then uses.
                return mc.field_71462_r instanceof GuiContainer && mc.field_71439_g != null;
            }

            @Override
            public void closeContainer() {
                mc.field_71439_g.func_71053_j();
            }

            @Override
            public void display(GuiScreen screen) {
                mc.func_147108_a(screen);
            }
        });
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("modid", modId);
        if (opened.closedContainer) fields.put("closedContainer", "true");
        if (opened.detail != null) fields.put("detail", opened.detail);
        // The showing screen is named only when a config screen was opened.
        String showing = opened.screen == null ? null : PlayerInput.screenName(mc.field_71462_r);
        if ("done".equals(opened.result)) {
            // Only opened screens are logged, with the opened screen's class, the screen before
            // and whether a container was closed.
            LogRecord record = LogRecord.of(EventType.CONFIG_SCREEN)
                    .add("side", "CLIENT").add("modid", modId)
                    .add("screen", opened.screen.getClass().getName()).add("parent", before)
                    .add("showing", showing);
            if (opened.closedContainer) record.add("closedContainer", "true");
            ToolkitLog.write(record.add(requestKey, requestValue));
        }
        outcome.finish(opened.result, opened.reason, before, showing, fields);
    }

    /** A {@link TypeStep.Game} over the real queues, the direct route, and the screen's own fields. */
    private static final class LiveTyping implements TypeStep.Game {
        /**
         * The screen typing started on; fieldText reads it only while it is still the one showing.
         */
        private final Minecraft mc;
        private final GuiScreen screen;

        LiveTyping(Minecraft mc, GuiScreen screen) {
            this.mc = mc;
            this.screen = screen;
        }

        @Override
        public Object currentScreen() {
            // Reads the live screen each time, so the typing step can notice a screen change.
            return mc.field_71462_r;
        }

        @Override
        public boolean reaches(int keyCode) {
            // The key queue is fetched on every call, so a queue that appears or goes away later
            // is seen.
            KeyQueue keys = KeyQueue.CHOICE.get();
            return keys != null && keys.reaches(keyCode);
        }

        @Override
        public boolean queueKey(int keyCode, char character, boolean down) {
            return KeyQueue.CHOICE.add(queue -> queue.addTyped(keyCode, character, down));
        }

        @Override
        public String queueFailure() {
            return KeyQueue.CHOICE.state().takeFailureName();
        }

        @Override
        public void typeDirect(char character, int keyCode) throws Exception {
            ScreenClicker.type(mc.field_71462_r, character, keyCode);
        }

        @Override
        public String fieldText() {
            // Null once another screen is showing.
            return mc.field_71462_r == screen ? ScreenReader.focusedFieldText(screen) : null;
        }
    }

    /**
     * Writes one {@code pointer} client record.
     */
    private static void writePointer(String action, String reason, Map<String, String> fields,
                                     String requestKey, String requestValue) {
        // The fields are added after the action and reason, and the request tag last.
        LogRecord record = LogRecord.of(EventType.POINTER).add("side", "CLIENT")
                .add("action", action).add("reason", reason);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            record.add(field.getKey(), field.getValue());
        }
        ToolkitLog.write(record.add(requestKey, requestValue));
    }

    private static void putDetail(Map<String, String> fields, String failure) {
        if (failure != null) fields.put("detail", failure);
    }

    /**
     * An empty hierarchy when no screen is open.
     */
    private static List<String> hierarchy(GuiScreen screen) {
        return screen == null ? Collections.<String>emptyList() : ScreenReader.hierarchy(screen.getClass());
    }

    /** Hovers the slot, then types the hotbar digit over it with the bound key code. */
    private static void typeOver(Minecraft mc, GuiContainer screen, Slot slot, int hotbarKey,
                                 int keyCode) throws Exception {
        // The slot is hovered first, then the digit is typed; hotbar key 3 types the character 3
        // with the bound key code.
        ScreenClicker.hover(screen, slot);
        ScreenClicker.type(screen, (char) ('0' + hotbarKey), keyCode);
    }

    /**
     * Checks the screen, then queues one wheel notch per unit of the asked amount through the
     * mouse queue.
     */
    private void scroll(Minecraft mc, Asked asked, ScreenOptions options) {
        ScreenReader.Info info = ScreenReader.read(mc, mc.field_71462_r);
        Map<String, String> fields = new LinkedHashMap<>();

        String refusal = ScreenTargets.screenRefusal(info.hierarchy, options.getExpect());
        if (refusal != null) {
            refuse(mc, asked, refusal, fields);
            return;
        }

        // Scrolling only goes through the mouse queue.
        MouseQueue queue = MouseQueue.CHOICE.get();
        // Without a mouse queue the call is refused, with the queue's last failure as detail when
        // there is one.
        if (queue == null) {
            String failure = MouseQueue.CHOICE.state().takeFailureName();
            if (failure != null) fields.put("detail", failure);
            refuse(mc, asked, "routeUnavailable", fields);
            return;
        }
        int notches = options.getAmount();
        // The sign gives the direction and the size the count: an amount of -3 queues three
        // wheel(-1) calls. An amount of 0 queues nothing and still reports done with 0 notches.
        int step = notches > 0 ? 1 : -1;
        try {
            for (int i = 0; i < Math.abs(notches); i++) {
                queue.wheel(step);
            }
        } catch (RuntimeException failure) {
            // The failure is reported to the queue choice, and notches queued before it are not
            // taken back.
            MouseQueue.CHOICE.failed(failure);
            records.finish(mc, asked, "failed", failure.getClass().getSimpleName(),
                    info.screenName(), null, fields);
            return;
        }

        fields.put("route", "queue");
        fields.put("notches", String.valueOf(notches));
        // The screenshot is asked for before the result is written.
        records.screenshotAfter(asked, fields);
        records.finish(mc, asked, "done", null, info.screenName(), null, fields);
    }

    /**
     * The tooltip step: builds the slot's tooltip lines and keeps the tooltip drawn over the screen for a
     * number of ticks, so it can be captured and pictured.
     */
    private void tooltip(Minecraft mc, Asked asked, ScreenOptions options) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("slot", String.valueOf(options.getSlot()));

        GuiScreen open = mc.field_71462_r;
        String screenName = PlayerInput.screenName(open);
        // A tooltip needs slots, so any other screen is refused as noScreen.
        if (!(open instanceof GuiContainer)) {
            refuse(mc, asked, "noScreen", fields);
            return;
        }
        GuiContainer container = (GuiContainer) open;

        ScreenReader.Info info = ScreenReader.read(mc, container);
        ScreenTargets.Pick<ScreenTargets.SlotView> pick = ScreenTargets.slot(info.slots, options.getSlot());
        if (pick.refusal != null) {
            refuse(mc, asked, pick.refusal, fields);
            return;
        }
        if (pick.found.isEmpty()) {
            // An empty slot has no tooltip.
            refuse(mc, asked, "emptySlot", fields);
            return;
        }

        String keys = options.modifierKeys();
        // Modifier keys are checked only when some were asked for.
        if (!keys.isEmpty() && !ModifierKeys.available()) {
            refuse(mc, asked, "modifierUnavailable", fields);
            return;
        }

        Slot slot = ScreenReader.slot(container, options.getSlot());
        // At least 20 ticks, and 10 past the screenshot delay: a delay of 5 gives 20, a delay of
        // 30 gives 40.
        int ticks = Math.max(TOOLTIP_TICKS, asked.screenshotDelay() + TOOLTIP_PAST_SCREENSHOT);

        ItemStack stack = slot.func_75211_c();
        boolean advanced = options.isAdvanced();
        int[] codes = ModifierKeys.codes(keys);

        fields.put("advanced", String.valueOf(advanced));
        if (!keys.isEmpty()) fields.put("keys", keys);
        fields.put("route", ROUTE_SCREEN);
        fields.put("showTicks", String.valueOf(ticks));

        // Filled inside the callable with the modifier state seen while the keys were held.
        String[] seen = {""};
        List<String> lines;
        try {
            fields.put("item", ScreenReader.itemName(stack));
            fields.put("count", String.valueOf(stack.func_190916_E()));
            // The lines are built with the asked advanced flag and with the modifier keys held.
            lines = ModifierKeys.holding(codes, new Callable<List<String>>() {
                @Override public List<String> call() {
                    seen[0] = ModifierKeys.seen();
                    return linesOf(mc, container, stack, advanced);
                }
            });
        } catch (RuntimeException failure) {
            records.finish(mc, asked, "failed", failure.getClass().getSimpleName(),
                    screenName, null, new LinkedHashMap<String, String>());
            return;
        }

        Drawn d = new Drawn(container, slot, advanced, codes, ticks);
        // The screenshot is asked for before the tooltip's answer is written.
        records.screenshotAfter(asked, fields);
        // A previous tooltip still waiting is answered from its built lines before it is replaced;
        // otherwise that call would never be answered.
        if (drawn != null && drawn.pending != null) {
            writeDrawn(mc, drawn, TooltipCapture.choose(true, null, drawn.built), drawn.builtKeysSeen);
        }
        drawn = d;
        if (tooltipMethod() == null) {
            // Without the screen's own tooltip method the built lines are the answer right away.
            finishTooltip(mc, asked, fields, TooltipCapture.choose(false, null, lines), seen[0], screenName);
        } else {
            // The answer waits for the first draw through the screen's method, or for tick when
            // the display ends first.
            d.pending = asked;
            d.fields = fields;
            d.screenName = screenName;
            d.built = lines;
            d.builtKeysSeen = seen[0];
        }
    }

    /** The screen's tooltip lines for the stack, built with the advanced flag set as asked. */
    private static List<String> linesOf(Minecraft mc, GuiScreen screen, ItemStack stack, boolean advanced) {
        GameSettings settings = mc.field_71474_y;
        boolean was = settings.field_82882_x;
        settings.field_82882_x = advanced;
        try {
            return screen.func_191927_a(stack);
        } finally {
            settings.field_82882_x = was;
        }
    }

    /**
     * Refuses a tool call through records, naming the screen showing now.
     */
    private void refuse(Minecraft mc, Asked asked, String reason, Map<String, String> fields) {
        records.finish(mc, asked, "refused", reason,
                PlayerInput.screenName(mc.field_71462_r), null, fields);
    }

    /**
     * Refuses through a given outcome, used by the click path, which serves both tool calls and
     * the menu.
     */
    private static void refuse(Minecraft mc, Outcome outcome, String reason, Map<String, String> fields) {
        outcome.finish("refused", reason, PlayerInput.screenName(mc.field_71462_r), null, fields);
    }

}
