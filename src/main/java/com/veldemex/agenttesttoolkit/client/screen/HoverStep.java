package com.veldemex.agenttesttoolkit.client.screen;

import com.veldemex.agenttesttoolkit.client.Pointer;
import com.veldemex.agenttesttoolkit.client.ScreenshotTaker;
import com.veldemex.agenttesttoolkit.client.TooltipLines;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ScreenshotRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;

/**
 * Holds the pointer over one point of a screen for a number of ticks and reports the tooltip drawn
 * there, optionally together with a screenshot taken at that position.
 *
 * <p>When the hover ends the pointer is either parked on a free spot of the screen or released
 * with {@link Pointer#release(long)}.
 */
public final class HoverStep {

    /** Invoked once when the hover ends, with the fields the result comes down to. */
    public interface Done {
        /**
         * Result is "refused", "failed" or "done", and reason is null only for "done". Called
         * exactly once per hover.
         */
        void finished(String result, String reason, Map<String, String> observed);
    }

    /**
     * Reported when the pointer cannot take or keep its hold at the requested point.
     */
    public static final String REASON_ROUTE_UNAVAILABLE = "routeUnavailable";
    public static final String REASON_BAD_ARGUMENTS = "badArguments";

    /** Ticks to wait for the requested screenshot to report back before ending anyway. */
    static final int PICTURE_WAIT_TICKS = 40;

    private final Pointer pointer;
    private final GuiScreen screen;
    private final String screenName;
    private final int x;
    private final int y;
    private final int ticks;
    private final String expectedItem;
    private final String picture;
    private final String pictureHide;
    private final long pictureStamp;
    private final boolean park;
    private final ScreenshotTaker screenshots;
    private final String requestKey;
    private final String requestValue;
    private final Done done;

    /** Id of the pointer hold at (x, y); 0 when the pointer could not be placed. */
    private long holdId;
    /**
     * Counts down from ticks. Zero or a negative ticks lets the first tick go straight on.
     */
    private int ticksLeft;
    private boolean ended;

    private boolean seen;
    /**
     * Stays "none" until a matching tooltip is drawn, and also stays "none" for a tooltip drawn
     * over an empty stack.
     */
    private String seenItem = "none";
    private List<String> seenLines;

    private boolean pictureAsked;
    private int pictureWait;
    /** Ticks spent waiting for the pointer to deliver a first frame. */
    private int frameWait;
    /**
     * Moves from "notAsked" to null once the screenshot is requested, then to "saved" or "failed"
     * when the taker answers. Null at the end means no answer arrived.
     */
    private String pictureOutcome = "notAsked";

    private HoverStep(Pointer pointer, GuiScreen screen, int x, int y, int ticks,
                      String expectedItem, String picture, String pictureHide, long pictureStamp,
                      boolean park, ScreenshotTaker screenshots, String requestKey,
                      String requestValue, Done done) {
        this.pointer = pointer;
        this.screen = screen;
        this.screenName = screen.getClass().getName();
        this.x = x;
        this.y = y;
        this.ticks = ticks;
        this.ticksLeft = ticks;
        this.expectedItem = expectedItem == null ? "" : expectedItem;
        this.picture = picture == null ? "" : picture;
        this.pictureHide = pictureHide == null ? "" : pictureHide;
        this.pictureStamp = pictureStamp;
        this.park = park;
        this.screenshots = screenshots;
        this.requestKey = requestKey;
        this.requestValue = requestValue;
        this.done = done;
    }

    /**
     * Moves the pointer to (x, y) inside the given screen and waits. Returns {@code null} when the
     * position is outside the screen or the pointer could not be placed, having reported the
     * outcome through {@code done}.
     */
    public static HoverStep start(Minecraft mc, Pointer pointer, GuiScreen screen, int x, int y,
                                  int ticks, String expectedItem, String picture, String pictureHide,
                                  long pictureStamp, boolean park, ScreenshotTaker screenshots,
                                  String requestKey, String requestValue, Done done) {
        // The point must lie in [0, width) × [0, height). With a width of 320, x = 320 is refused.
        // No hover object or hold exists yet, so done is called directly.
        if (x < 0 || y < 0 || x >= screen.field_146294_l || y >= screen.field_146295_m) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("x", String.valueOf(x));
            fields.put("y", String.valueOf(y));
            fields.put("detail", "outsideScreen:" + screen.field_146294_l + "x" + screen.field_146295_m);
            done.finished("refused", REASON_BAD_ARGUMENTS, fields);
            return null;
        }

        HoverStep hover = new HoverStep(pointer, screen, x, y, ticks, expectedItem, picture,
                pictureHide, pictureStamp, park, screenshots, requestKey, requestValue, done);

        // A nonzero id means the hold is active. Tick checks it every time through pointer.holds.
        hover.holdId = pointer.hold(mc, screen, x, y, false);
        if (hover.holdId == 0) {
            // placed is false, so end neither parks nor releases a hold that was never taken.
            hover.end(mc, "failed", REASON_ROUTE_UNAVAILABLE, pointer.takeFailureName(), false, false);
            return null;
        }
        return hover;
    }

    public boolean isEnded() {
        return ended;
    }

    public void tooltip(Minecraft mc, ItemStack stack, List<String> lines) {
        if (ended) return;
        // Only a tooltip drawn while our hold is active on this screen counts.
        if (!pointer.holds(holdId) || mc.field_71462_r != screen || lines == null) return;
        seen = true;
        // An empty or missing stack is recorded as "none", not as the "empty" that itemName would
        // give.
        seenItem = stack == null || stack.func_190926_b() ? "none" : ScreenReader.itemName(stack);
        // The lines are copied so that later changes to the caller's list do not alter the report.
        seenLines = new ArrayList<String>(lines);
    }

    public void tick(Minecraft mc) {
        if (ended) return;

        // A different open screen ends the hover before anything else is judged.
        if (mc.field_71462_r != screen) {
            end(mc, "failed", "screenChanged", null, true, false);
            return;
        }
        if (!pointer.holds(holdId)) {
            // The hold was lost while the hover waited.
            String failure = pointer.takeFailureName();
            end(mc, "failed", REASON_ROUTE_UNAVAILABLE, failure != null ? failure : "pointerLetGo",
                    true, false);
            return;
        }

        // The hover finishes on the ticks-th call. With ticks = 3, the first two calls return here
        // and the third goes on.
        if (ticksLeft > 0 && --ticksLeft > 0) return;

        // Wait for the pointer to deliver a frame; HoverDecision decides how long.
        if (pointer.frames() < 1) frameWait += 1;
        if (HoverDecision.waitsForFrame(pointer.frames(), frameWait)) return;

        // The screenshot has to be taken at this exact hover position, so it runs before the
        // tooltip is judged and before the pointer is released. Its outcome is kept apart from
        // the hover's.
        if (!picture.isEmpty() && !pictureAsked) {
            askPicture();
            return;
        }
        // Waiting only happens after a request. The hover ends anyway on the PICTURE_WAIT_TICKS-th
        // tick after asking, and the picture is then reported as failed.
        if (pictureOutcome == null && ++pictureWait < PICTURE_WAIT_TICKS) return;

        // A null reason means the tooltip matched what was expected.
        String reason = HoverDecision.decide(expectedItem, seen, seenItem);
        end(mc, reason == null ? "done" : "failed", reason,
                HoverDecision.frameDetail(pointer.frames()), true, false);
    }

    /** Ends the hover early with the given reason. */
    public void cutShort(Minecraft mc, String reason) {
        if (ended) return;
        // cut tells putEnd that the hover was stopped early.
        end(mc, "failed", reason, null, true, true);
    }

    private void askPicture() {
        pictureAsked = true;
        // Null marks the request as pending. The callback only fills it while it is still null, so
        // a second answer cannot overwrite the first.
        pictureOutcome = null;
        screenshots.takeLocal(new ScreenshotRequest(picture, 0, pictureStamp, pictureHide),
                new ScreenshotTaker.Taken() {
                    @Override
                    public void taken(boolean saved, String file, String detail) {
                        if (pictureOutcome == null) {
                            pictureOutcome = saved ? "saved" : "failed";
                        }
                    }
                });
    }

    private void end(Minecraft mc, String result, String reason, String detail,
                     boolean placed, boolean cut) {
        // This is set first so that calls from done or later ticks and tooltips see the hover as
        // finished.
        ended = true;

        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("x", String.valueOf(x));
        fields.put("y", String.valueOf(y));
        // When false the position was never reached, so there is nothing to release or park.
        fields.put("placed", String.valueOf(placed));
        fields.put("tooltip", seen ? "drawn" : "notObserved");
        if (seen) {
            fields.put("item", seenItem);
            fields.putAll(TooltipLines.fields(seenLines));
        }
        // A pending request is reported as failed. An answer that arrives after end changes
        // nothing already reported.
        fields.put("picture", pictureOutcome == null ? "failed" : pictureOutcome);
        if (!picture.isEmpty()) {
            fields.put("screenshot", this.picture);
        }

        // putEnd runs before detail is added, so "parked" and "restored" come before "detail" in
        // insertion order.
        int[] parkedAt = placed ? putEnd(mc, fields, cut) : null;
        if (detail != null) fields.put("detail", detail);

        LogRecord record = LogRecord.of(EventType.HOVER)
                .add("side", "CLIENT")
                .add("screen", screenName)
                .add("result", result)
                .add("reason", reason)
                .add("ticks", ticks);
        if (!expectedItem.isEmpty()) record.add("expectItem", expectedItem);
        // Fields are copied in LinkedHashMap insertion order after the fixed keys.
        for (Map.Entry<String, String> field : fields.entrySet()) record.add(field.getKey(), field.getValue());
        if (parkedAt != null) record.add("parkX", parkedAt[0]).add("parkY", parkedAt[1]);
        ToolkitLog.write(record.add(requestKey, requestValue));

        // done is called only after the log record has been written.
        done.finished(result, reason, fields);
    }

    /**
     * Parks the pointer on a free spot of the screen when the hover may park, otherwise releases
     * the hold. Returns the point the pointer was parked on, or {@code null} when it was not.
     */
    private int[] putEnd(Minecraft mc, Map<String, String> fields, boolean cut) {
        // When parking is not allowed, or no corner can be held, control falls through to
        // releasing the hold.
        if (HoverDecision.parksAtEnd(park, cut, pointer.holds(holdId), mc.field_71462_r == screen)) {
            int[] corner = parkingPoint(mc, screen);
            // With no free corner, parked stays 0, and the hold is released below.
            long parked = corner == null ? 0 : pointer.hold(mc, screen, corner[0], corner[1], true);
            fields.put("parked", String.valueOf(parked != 0));
            if (parked != 0) return corner;
        }
        Boolean restored = pointer.release(holdId);
        // A null result from release is reported as false.
        fields.put("restored", String.valueOf(Boolean.TRUE.equals(restored)));
        return null;
    }

    /** A free corner of the screen, clear of its buttons and slots, or null when there is none. */
    public static int[] parkingPoint(Minecraft mc, GuiScreen screen) {
        ScreenReader.Info info = ScreenReader.read(mc, screen);
        // freeCorner returns null when the buttons and slots leave no corner free.
        return ScreenTargets.freeCorner(screen.field_146294_l, screen.field_146295_m, info.buttons, info.slots);
    }
}
