/*
 * Unit tests for the screen-step decisions, each a static helper fed plain values. The helpers
 * choose between the queued and direct routes for clicks and typing, find one button or slot on a
 * screen and a corner free of both, check the expected screen is still open, and decide whether a
 * hover waits, parks the pointer or matches the tooltip item.
 */
package com.veldemex.agenttesttoolkit.client.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** How screen steps choose their route, pick buttons, slots and corners, and judge a hover. */
class ScreenRulesTest {

    /**
     * Joins the route and the fallback reason into one string, so a single assertion checks both.
     */
    private static String choice(ClickRoute.Choice choice) {
        return choice.route + "/" + choice.fallback;
    }

    @Test
    void clickAndTypeRoutesFallBackToDirectWithTheFirstMissingPart() {
        // An explicit "direct" gives no fallback reason. Otherwise the queue is tried, and the
        // fallback names the first missing part. A null or empty mode behaves like "queue" in
        // these cases.
        assertEquals("direct/null", choice(ClickRoute.choose("direct", false, false, false, false, true)));
        assertEquals("direct/focusLost", choice(ClickRoute.choose("", false, false, true, true, true)));
        assertEquals("direct/noPointer", choice(ClickRoute.choose("", false, false, true, true, false)));
        assertEquals("direct/noKeyQueue", choice(ClickRoute.choose("", true, true, true, false, false)));
        assertEquals("direct/noMouseQueue", choice(ClickRoute.choose("queue", false, true, false, true, false)));
        assertEquals("queue/null", choice(ClickRoute.choose("", true, true, false, true, false)));
        assertEquals("direct/focusLost", choice(TypeStep.route("queue", false, true)));
        assertEquals("direct/noKeyQueue", choice(TypeStep.route("", false, false)));
        assertEquals("queue/null", choice(TypeStep.route(null, true, false)));
    }

    @Test
    void targetsPickOneVisibleEnabledButtonASlotAndAFreeCorner() {
        // The last flag hides a button and the one before it disables it, as the refusals below
        // show.
        ScreenTargets.Button back = new ScreenTargets.Button(4, "Back", 0, 0, 20, 20, true, true);
        ScreenTargets.Button hidden = new ScreenTargets.Button(4, "Back", 50, 0, 20, 20, true, false);
        ScreenTargets.Button off = new ScreenTargets.Button(7, "Off", 300, 0, 20, 20, false, true);
        List<ScreenTargets.Button> buttons = Arrays.asList(back, hidden, off);
        // A matching label wins over the id, and the id is used when the label is empty. The
        // hidden duplicate of Back does not make the match ambiguous, but two visible copies do.
        assertEquals(back, ScreenTargets.button(buttons, 99, "Back").found);
        assertEquals(back, ScreenTargets.button(buttons, 4, "").found);
        assertEquals("buttonDisabled", ScreenTargets.button(buttons, 7, null).refusal);
        assertEquals("noButton", ScreenTargets.button(buttons, 5, "").refusal);
        assertEquals("ambiguousButton", ScreenTargets.button(Arrays.asList(back, back), 4, "").refusal);
        assertEquals("noScreen", ScreenTargets.screenRefusal(Collections.<String>emptyList(), ""));
        // The expected name may be any class in the chain, so a.Base passes, while a name absent
        // from it is screenChanged.
        assertEquals("screenChanged", ScreenTargets.screenRefusal(Arrays.asList("a.Gui", "a.Base"), "a.Other"));
        assertNull(ScreenTargets.screenRefusal(Arrays.asList("a.Gui", "a.Base"), "a.Base"));
        ScreenTargets.SlotView apple = new ScreenTargets.SlotView(36, 0, 300, 224, "minecraft:apple", 5, true);
        ScreenTargets.SlotView shut = new ScreenTargets.SlotView(37, 1, 30, 30, "empty", 0, false);
        // centreX is 300 + 8 = 308. A slot whose last flag is false cannot be picked and gives
        // noSlot.
        assertEquals(308, ScreenTargets.slot(Arrays.asList(apple, shut), 36).found.centreX());
        assertEquals("noSlot", ScreenTargets.slot(Arrays.asList(apple, shut), 37).refusal);
        assertTrue(shut.isEmpty());
        // Buttons sit along the top edge and the apple slot sits at the bottom right, so the free
        // corner found is the bottom-left one at y = 240 - 1. A zero width yields no corner.
        assertArrayEquals(new int[] {0, 239}, ScreenTargets.freeCorner(320, 240, buttons,
                Collections.singletonList(apple)));
        assertNull(ScreenTargets.freeCorner(0, 240, buttons, Collections.<ScreenTargets.SlotView>emptyList()));
    }

    @Test
    void hoverWaitsForAFrameParksOnlyWhenAskedAndChecksTheItem() {
        // With no frame yet, a hover waits while the second count is below 40. Once a frame exists
        // it never waits.
        assertTrue(HoverDecision.waitsForFrame(0, 39));
        assertFalse(HoverDecision.waitsForFrame(0, 40));
        assertFalse(HoverDecision.waitsForFrame(1, 0));
        assertEquals("noFrame", HoverDecision.frameDetail(0));
        assertTrue(HoverDecision.parksAtEnd(true, false, true, true));
        assertFalse(HoverDecision.parksAtEnd(true, true, true, true));
        assertFalse(HoverDecision.parksAtEnd(true, false, true, false));
        assertNull(HoverDecision.decide("", false, "none"));
        // An empty expected item accepts anything. A named item needs the tooltip flag, and then
        // the same item id.
        assertEquals("noTooltip", HoverDecision.decide("minecraft:apple", false, "none"));
        assertEquals("wrongItem", HoverDecision.decide("minecraft:apple", true, "minecraft:stick"));
        assertNull(HoverDecision.decide("none", true, "none"));
    }
}
