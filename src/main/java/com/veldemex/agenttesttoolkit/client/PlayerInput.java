/*
 * Runs player-action, input and screen requests on the client thread at the END of each client
 * tick. The receive methods only add to a thread-safe queue, so they may be called off that
 * thread. A request with a delay waits in a single slot that counts down ticks. Any newer request
 * refuses the one waiting. take checks parsing, configuration, reconnect state and
 * PlayerActionGate, then acts itself or hands the request to ScreenSteps or InputSteps. Every
 * outcome goes through finish, which logs a CLIENT_ACTION record and reports to the server when
 * possible.
 */
package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ClientActionReport;
import com.veldemex.agenttesttoolkit.net.InputRequest;
import com.veldemex.agenttesttoolkit.net.PlayerActionRequest;
import com.veldemex.agenttesttoolkit.net.ScreenRequest;
import com.veldemex.agenttesttoolkit.net.ScreenshotRequest;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.Display;

/** Performs parsed player-action records on the client thread. */
public final class PlayerInput implements ToolkitChannel.PlayerActionReceiver,
        ToolkitChannel.InputReceiver, ToolkitChannel.ScreenReceiver, HeldInputs.Records {
    /** The reason recorded when a new request replaces one still waiting to run. */
    static final String REASON_REPLACED = "nextAction";
    /** The reason recorded when the inspector screen did not open. */
    static final String REASON_VIEW_NOT_OPENED = "viewNotOpened";
    /** The reason recorded when a request could not be parsed. */
    static final String REASON_BAD_ARGUMENTS = "badArguments";

    /**
     * Drained completely on every END tick, in arrival order.
     */
    private final ConcurrentLinkedQueue<Asked> incoming = new ConcurrentLinkedQueue<>();
    private final ClientActionExecutor executor;
    private final ScreenshotTaker screenshots;
    /**
     * held and steps share this object as their Records sink, so held-input and input-step
     * outcomes are reported through the same finish.
     */
    private final HeldInputs held = new HeldInputs(this);
    private final InputSteps steps = new InputSteps(held, this);
    private final ScreenSteps screens;

    /** A delayed action whose tick count has not yet run out. */
    private Asked waiting;
    /**
     * Decremented once per END tick. A delay of 3 queued on tick N counts 2, 1, 0 and runs on tick
     * N+3.
     */
    private int waitingTicks;

    /** A tooltip screen being held open, if any. */
    private Tooltip tooltip;

    /** An inventory press pressed, waiting to be reported on the next tick. */
    private Asked inventoryOpened;
    /**
     * Set and cleared together with inventoryOpened.
     */
    private Map<String, String> inventoryFields;

    /** A tooltip screen being held open for its requested ticks. */
    private static final class Tooltip {
        final TooltipScreen view;
        final Asked asked;
        final Map<String, String> fields;
        /**
         * END ticks the view has stayed open, compared against the request's tick count.
         */
        int shown;

        Tooltip(TooltipScreen view, Asked asked, Map<String, String> fields) {
            this.view = view;
            this.asked = asked;
            this.fields = fields;
        }
    }

    public PlayerInput(ClientActionExecutor executor, ScreenshotTaker screenshots) {
        this.executor = executor;
        this.screenshots = screenshots;
        // ScreenSteps gets this object, so its results also pass through screenshotAfter and
        // finish.
        this.screens = new ScreenSteps(this, held, screenshots);
    }

    /** Returns the screen steps. */
    public ScreenSteps screenSteps() {
        return screens;
    }

    @Override
    public void receive(PlayerActionRequest request) {
        // Only queued here. Whether the request parsed is judged later in take, on the client
        // thread.
        incoming.add(new Asked(request));
    }

    @Override
    public void receive(InputRequest request) {
        incoming.add(new Asked(request));
    }

    @Override
    public void receive(ScreenRequest request) {
        incoming.add(new Asked(request));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // At START only the screen steps and held inputs advance; no queued request runs.
        if (event.phase == TickEvent.Phase.START) {
            screens.tickStart(mc);
            held.tickStart(mc);
            return;
        }

        boolean worldOpen = mc.field_71441_e != null && mc.field_71439_g != null;

        // An inventory press is reported one tick after it was pressed.
        if (inventoryOpened != null) {
            Asked opened = inventoryOpened;
            Map<String, String> openedFields = inventoryFields;
            inventoryOpened = null;
            inventoryFields = null;
            // Passes "none" as the screen because the gate refuses an inventory press while any
            // screen is open; the screen the press opened goes in as showing.
            finish(mc, opened, "done", null, "none",
                    screenName(mc.field_71462_r), openedFields);
        }

        held.tickEnd(mc);

        if (tooltip != null) {
            advanceTooltip(mc);
        }

        screens.tick(mc);

        // A delayed request is refused once the world is gone.
        if (waiting != null && !worldOpen) {
            Asked gone = waiting;
            waiting = null;
            finish(mc, gone, "refused", "noWorld", screenName(mc.field_71462_r),
                    null, new LinkedHashMap<String, String>());
        }

        if (waiting != null && --waitingTicks <= 0) {
            Asked due = waiting;
            waiting = null;
            take(mc, due);
        }

        Asked asked;
        while ((asked = incoming.poll()) != null) {
            // Any new request, delayed or immediate, refuses the one waiting with nextAction. Two
            // delayed requests arriving in one tick leave only the second waiting.
            if (waiting != null) {
                finish(mc, waiting, "refused", REASON_REPLACED,
                        screenName(mc.field_71462_r), null, new LinkedHashMap<String, String>());
                waiting = null;
            }
            if (asked.delay() > 0) {
                waiting = asked;
                waitingTicks = asked.delay();
                continue;
            }
            take(mc, asked);
        }
    }

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            screens.renderStart(Minecraft.func_71410_x());
            held.renderStart();
        }
    }

    @SubscribeEvent
    public void onDrawScreen(GuiScreenEvent.DrawScreenEvent.Post event) {
        screens.draw(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onTooltipDrawn(RenderTooltipEvent.Pre event) {
        screens.tooltipEvent(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onScreenOpening(GuiOpenEvent event) {
        // Lowest priority with receiveCanceled lets this see the final cancellation state after
        // every other handler has run.
        if (!event.isCanceled()) {
            screens.screenOpening(event.getGui());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beforeInput(InputEvent event) {
        // HIGHEST here and LOWEST below bracket every other handler of the same input event.
        held.beforeInputEvent();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void afterInput(InputEvent event) {
        held.afterInputEvent();
    }

    /** Passes every mouse event, cancelled or not, to the held inputs. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void afterMouse(MouseEvent event) {
        held.mouseEvent(event);
    }

    private void advanceTooltip(Minecraft mc) {
        Tooltip t = tooltip;
        String closed = null;
        // Checks run in order, and only the last one closes the view itself. If the player closed
        // it, no screen remains and the close is recorded as "person".
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            closed = "left";
        } else if (HeldInputs.died(mc)) {
            closed = "died";
        } else if (mc.field_71462_r != t.view) {
            closed = mc.field_71462_r == null ? "person" : "replaced";
        } else if (++t.shown >= t.asked.action.getTicks()) {
            mc.field_71439_g.func_71053_j();
            closed = "done";
        }
        if (closed == null) {
            return;
        }
        tooltip = null;
        t.fields.put("closed", closed);
        finish(mc, t.asked, "done", null, screenName(mc.field_71462_r), null, t.fields);
    }

    private void openTooltip(Minecraft mc, Asked asked, String screen) {
        PlayerActionRequest request = asked.action;
        // The gate has already refused an empty slot, so the stack here has an item.
        ItemStack stack = mc.field_71439_g.field_71071_by.func_70301_a(request.getSlot());

        TooltipScreen view = new TooltipScreen(mc.field_71439_g, request.getSlot(),
                request.isAdvanced(), ModifierKeys.codes(request.modifierKeys()));
        mc.func_147108_a(view);
        // If another screen took its place, for example because the open event was cancelled, the
        // request fails without touching that screen.
        if (mc.field_71462_r != view) {
            // something refused to let the inspection open
            finish(mc, asked, "failed", REASON_VIEW_NOT_OPENED, screenName(mc.field_71462_r),
                    null, new LinkedHashMap<String, String>());
            return;
        }

        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("slot", String.valueOf(request.getSlot()));
        fields.put("advanced", String.valueOf(request.isAdvanced()));
        if (!request.modifierKeys().isEmpty()) {
            fields.put("keys", request.modifierKeys());
        }
        fields.put("showTicks", String.valueOf(request.getTicks()));
        // Item and tooltip-line lookups may throw. Any RuntimeException closes the view and fails
        // the request, with the exception's simple name as the reason.
        try {
            ResourceLocation item = stack.func_77973_b().getRegistryName();
            fields.put("item", item == null ? "unknown" : item.toString());
            fields.put("count", String.valueOf(stack.func_190916_E()));
            fields.putAll(TooltipLines.fields(view.lines(stack)));
            if (!request.modifierKeys().isEmpty()) {
                fields.put("keysSeen", view.keysSeen());
            }
        } catch (RuntimeException ex) {
            mc.field_71439_g.func_71053_j();
            finish(mc, asked, "failed", ex.getClass().getSimpleName(), screen, null,
                    new LinkedHashMap<String, String>());
            return;
        }
        screenshotAfter(asked, fields);
        // The same fields map is kept, so the later "closed" value joins the fields gathered here.
        tooltip = new Tooltip(view, asked, fields);
    }

    private void take(Minecraft mc, Asked asked) {
        // Unparsed requests are refused before anything else, including ending held inputs.
        if (!asked.parsed()) {
            finish(mc, asked, "refused", REASON_BAD_ARGUMENTS,
                    screenName(mc.field_71462_r), null, new LinkedHashMap<String, String>());
            return;
        }
        // Held inputs are ended before any refusal below.
        if (asked.ending() == HoldRelease.Ending.ALL_NEXT_ACTION) {
            // Held inputs are released even if this request is then refused below.
            held.endForAction(mc);
        }
        String screen = screenName(mc.field_71462_r);
        if (!ToolkitConfigLoader.get().isClientAllowActions()) {
            finish(mc, asked, "refused", "notAllowed", screen, null, new LinkedHashMap<String, String>());
            return;
        }
        if (executor.isOnReconnect()) {
            finish(mc, asked, "refused", "busy", screen, null, new LinkedHashMap<String, String>());
            return;
        }

        if (asked.screen != null) {
            // Screen requests bypass the player-action gate and the open-screen check.
            screens.take(mc, asked);
            return;
        }

        // A pending inventory report or held tooltip counts as an open screen.
        boolean screenOpen = mc.field_71462_r != null || inventoryOpened != null || tooltip != null;
        if (asked.input != null) {
            steps.take(mc, asked, screenOpen);
            return;
        }
        PlayerActionRequest request = asked.action;
        KeyBinding binding = binding(mc, request);
        boolean worldOpen = mc.field_71441_e != null && mc.field_71439_g != null;

        // A binding counts as used only when one exists; a key code of 0 reads as unbound. The
        // empty-slot test only runs for tooltips with a world open, so a missing player is never
        // dereferenced, and the gate reports noWorld first anyway.
        String refusal = PlayerActionGate.refusal(worldOpen, screenOpen,
                binding != null, binding == null ? 0 : binding.func_151463_i(),
                request.isTooltip() && worldOpen
                        && mc.field_71439_g.field_71071_by.func_70301_a(request.getSlot()).func_190926_b(),
                request.isTooltip() && !request.modifierKeys().isEmpty()
                        && !ModifierKeys.available());
        if (refusal != null) {
            finish(mc, asked, "refused", refusal, screen, null, new LinkedHashMap<String, String>());
            return;
        }

        if (request.isTooltip()) {
            openTooltip(mc, asked, screen);
            return;
        }

        // These fields describe the target and held item before the action runs. A failure while
        // describing fails the request without acting.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        try {
            if (request.isSelect()) {
                fields.put("slot", String.valueOf(request.getSlot()));
                describeHeld(mc.field_71439_g.field_71071_by.func_70301_a(request.getSlot()), fields);
            } else if (request.isHold()) {
                fields.put("input", request.getArgument());
                fields.put("ticks", String.valueOf(request.getTicks()));
                describeTarget(mc, mc.field_71476_x, fields);
                describeHeld(mc.field_71439_g.func_184614_ca(), fields);
            } else if (request.isDrop()) {
                fields.put("all", String.valueOf(request.dropsAll()));
                describeHeld(mc.field_71439_g.func_184614_ca(), fields);
            } else if (!request.isInventory()) {
                describeTarget(mc, mc.field_71476_x, fields);
                describeHeld(mc.field_71439_g.func_184614_ca(), fields);
            }
        } catch (RuntimeException ex) {
            finish(mc, asked, "failed", ex.getClass().getSimpleName(), screen,
                    null, new LinkedHashMap<String, String>());
            return;
        }

        if (request.isSelect()) {
            // Select writes the requested slot straight into the inventory field, with no key
            // press.
            mc.field_71439_g.field_71071_by.field_70461_c = request.getSlot();
        } else if (request.isDrop()) {
            mc.field_71439_g.func_71040_bB(request.dropsAll());
        } else {
            if (request.isHold()) {
                Map<String, String> releaseFields = new LinkedHashMap<String, String>();
                releaseFields.put("input", request.getArgument());
                // Only starts the hold. The request is reported as "started", and HeldInputs
                // reports the release later with releaseFields.
                held.hold(mc, asked, binding, request.getTicks(), false, false,
                        releaseFields);
                screenshotAfter(asked, fields);
                finish(mc, asked, "started", null, screen, null, fields);
                return;
            }
            // Registers one press of the binding's key code through KeyBinding.
            KeyBinding.func_74507_a(binding.func_151463_i());
            if (request.isInventory()) {
                // Reported on the next tick, once the screen it opens is known.
                screenshotAfter(asked, fields);
                // Inventory presses are reported on the next END tick, once the screen the press
                // opened can be named.
                inventoryOpened = asked;
                inventoryFields = fields;
                return;
            }
        }
        screenshotAfter(asked, fields);
        finish(mc, asked, "done", null, screen, null, fields);
    }

    /**
     * Schedules the screenshot a request asked for, after running its action.
     */
    @Override
    public void screenshotAfter(Asked asked, Map<String, String> fields) {
        // An empty screenshot name means no screenshot was asked for.
        if (asked.screenshot().isEmpty()) {
            return;
        }
        fields.put("screenshot", asked.screenshot());
        screenshots.takeAfterStep(new ScreenshotRequest(asked.screenshot(),
                asked.screenshotDelay(), asked.requestTick(),
                asked.screenshotHide()));
    }

    private static KeyBinding binding(Minecraft mc, PlayerActionRequest request) {
        // Order matters: use, or a hold that holds use, maps to use. Attack and every other hold
        // map to attack. Select, drop and tooltip get null, so the gate skips the key-code check
        // for them.
        if (request.isUse() || (request.isHold() && request.holdsUse())) {
            return mc.field_71474_y.field_74313_G;
        }
        if (request.isAttack() || request.isHold()) {
            return mc.field_71474_y.field_74312_F;
        }
        if (request.isInventory()) {
            return mc.field_71474_y.field_151445_Q;
        }
        return null;
    }

    static void describeTarget(Minecraft mc,
                               RayTraceResult hit,
                               Map<String, String> fields) {
        // A null hit is treated like a miss.
        if (hit == null || hit.field_72313_a == RayTraceResult.Type.MISS) {
            fields.put("target", "miss");
            return;
        }
        if (hit.field_72313_a == RayTraceResult.Type.ENTITY && hit.field_72308_g != null) {
            Entity entity = hit.field_72308_g;
            ResourceLocation id = EntityList.func_191301_a(entity);
            fields.put("target", "entity");
            fields.put("entityId", String.valueOf(entity.func_145782_y()));
            fields.put("entityType", id == null
                    ? entity.getClass().getSimpleName() : id.toString());
            fields.put("entityUuid", entity.func_110124_au().toString());
            boolean living = entity instanceof EntityLivingBase;
            float health = living ? ((EntityLivingBase) entity)
                    .func_110143_aJ() : 0.0F;
            // A non-living entity is alive unless flagged dead; a living one also needs health
            // above zero.
            fields.put("alive", String.valueOf(
                    !entity.field_70128_L && (!living || health > 0.0F)));
            if (living) {
                // Root locale keeps the decimal point fixed, so 20 health becomes "20.00"
                // everywhere.
                fields.put("health", String.format(Locale.ROOT, "%.2f", health));
            }
            return;
        }
        BlockPos pos = hit.func_178782_a();
        fields.put("target", "block");
        fields.put("targetX", String.valueOf(pos.func_177958_n()));
        fields.put("targetY", String.valueOf(pos.func_177956_o()));
        fields.put("targetZ", String.valueOf(pos.func_177952_p()));
        fields.put("face", hit.field_178784_b == null ? "none" : hit.field_178784_b.func_176610_l());
        // Read from the loaded world, which every caller has already checked is open.
        ResourceLocation id = mc.field_71441_e.func_180495_p(pos).func_177230_c().getRegistryName();
        fields.put("targetBlock", id == null ? "unknown" : id.toString());
    }

    static void describeHeld(ItemStack held, Map<String, String> fields) {
        // Null and empty stacks both report "empty".
        if (held == null || held.func_190926_b()) {
            fields.put("held", "empty");
            return;
        }
        ResourceLocation id = held.func_77973_b().getRegistryName();
        fields.put("held", id == null ? "unknown" : id.toString());
        fields.put("heldCount", String.valueOf(held.func_190916_E()));
    }

    static String screenName(GuiScreen screen) {
        if (screen == null) {
            return "none";
        }
        String name = screen.getClass().getName();
        // Long names keep their last 128 characters so the class's simple name survives. A
        // 150-character name drops its first 22.
        return name.length() <= 128 ? name : name.substring(name.length() - 128);
    }

    @Override
    public void finish(Minecraft mc,
                       Asked asked,
                       String result,
                       String reason,
                       String screen,
                       String showing,
                       Map<String, String> fields) {
        // Delay and focus are added to the caller's map, so the caller's fields pick them up too.
        if (asked.delay() > 0) {
            fields.put("delay", String.valueOf(asked.delay()));
        }
        fields.put("focus", String.valueOf(Display.isActive()));
        // Fixed keys come first, then the caller's fields in insertion order, and requestTick
        // last.
        LogRecord record = LogRecord.of(EventType.CLIENT_ACTION)
                .add("side", "CLIENT")
                .add("forwardedBy", asked.forwardedBy())
                .add("step", asked.step())
                .add("result", result)
                .add("reason", reason)
                .add("screen", screen)
                .add("showing", showing);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            record.add(field.getKey(), field.getValue());
        }
        record.add("requestTick", asked.requestTick());
        ToolkitLog.write(record);

        // The log record is written either way; the server report is only sent when
        // mc.func_147114_u() is non-null. Its fields are passed through TooltipLines.forReport
        // with ClientActionReport.MAX_FIELDS as the limit.
        if (mc.func_147114_u() != null) {
            ToolkitChannel.sendToServer(new ClientActionReport(asked.step(), result, reason,
                    screen, showing, asked.token(), asked.requestTick())
                    .withFields(ClientActionReport.fieldsFor(
                            executor.connectedServerVersion(), TooltipLines.forReport(fields, ClientActionReport.MAX_FIELDS))));
        }
    }
}
