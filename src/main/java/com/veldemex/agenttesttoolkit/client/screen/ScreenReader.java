package com.veldemex.agenttesttoolkit.client.screen;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiListExtended;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiSlot;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Reads the screen a Minecraft client has open: geometry, buttons and slots.
 *
 * <p>The button list and the slot list are read directly from the screen, so what is read here
 * is what a click would hit. The button list is reached through the obfuscation helper; when it
 * cannot be read, only slots are listed.
 */
public final class ScreenReader {

    /** More than this in one view is reported as truncated rather than flooding the log. */
    public static final int MAX_BUTTONS = 100;
    /**
     * Slots beyond this count are counted in the head record but not written one by one.
     */
    public static final int MAX_SLOTS = 200;

    private static final String BUTTON_LIST = "field_146292_n";

    /**
     * Set once and never reset. A failed lookup of the button list is not retried.
     */
    private static boolean resolved;
    private static Field buttonList;

    /** How many levels of nested components the focused-field walk descends. */
    static final int MAX_FIELD_DEPTH = 4;
    /** The walk gives up once it has visited more objects than this. */
    private static final int MAX_FIELD_OBJECTS = 500;

    private ScreenReader() {
    }

    /** A geometry snapshot of one screen. */
    public static final class Info {
        public final GuiScreen screen;
        public final List<String> hierarchy;
        public final int width;
        public final int height;

        /** Physical display width over the scaled screen width; 0 when the width is 0. */
        public final double scale;

        public final boolean container;
        public final List<ScreenTargets.Button> buttons;
        public final List<ScreenTargets.SlotView> slots;

        /** False when the button list field could not be read, as distinct from an empty screen. */
        public final boolean buttonsRead;

        Info(GuiScreen screen, List<String> hierarchy, int width, int height, double scale,
             boolean container, List<ScreenTargets.Button> buttons,
             List<ScreenTargets.SlotView> slots, boolean buttonsRead) {
            this.screen = screen;
            this.hierarchy = hierarchy;
            this.width = width;
            this.height = height;
            this.scale = scale;
            this.container = container;
            this.buttons = buttons;
            this.slots = slots;
            this.buttonsRead = buttonsRead;
        }

        public String screenName() {
            return hierarchy.isEmpty() ? "none" : hierarchy.get(0);
        }

        public String listed() {
            return buttonsRead ? "buttons,slots" : "slots";
        }
    }

    public static Info read(Minecraft mc, GuiScreen screen) {
        // With no screen, the result has no geometry and empty lists. buttonsRead is true here, so
        // listed() still reads "buttons,slots".
        if (screen == null) {
            return new Info(null, Collections.<String>emptyList(), 0, 0, 0, false,
                    Collections.<ScreenTargets.Button>emptyList(),
                    Collections.<ScreenTargets.SlotView>emptyList(), true);
        }

        List<ScreenTargets.Button> buttons = new ArrayList<ScreenTargets.Button>();
        // Null means the field was missing, unreadable or not a List. This is different from a
        // screen with no buttons.
        List<GuiButton> raw = buttons(screen);
        if (raw != null) {
            // Snapshot the list before iterating over it.
            for (GuiButton button : new ArrayList<GuiButton>(raw)) {
                // Null entries in the screen's list are skipped.
                if (button == null) continue;
                buttons.add(new ScreenTargets.Button(button.field_146127_k, plain(button.field_146126_j),
                        button.field_146128_h, button.field_146129_i,
                        button.field_146120_f, button.field_146121_g,
                        button.field_146124_l, button.field_146125_m));
            }
        }

        List<ScreenTargets.SlotView> slots = new ArrayList<ScreenTargets.SlotView>();
        boolean container = screen instanceof GuiContainer;
        if (container) {
            GuiContainer gui = (GuiContainer) screen;
            if (gui.field_147002_h != null) {
                // Container.inventorySlots, srg field_75151_b.
                for (Slot slot : gui.field_147002_h.field_75151_b) {
                    ItemStack stack = slot.func_75211_c();
                    slots.add(new ScreenTargets.SlotView(
                            slot.field_75222_d,
                            slot.getSlotIndex(),
                            gui.getGuiLeft() + slot.field_75223_e,
                            gui.getGuiTop() + slot.field_75221_f,
                            itemName(stack),
                            stack.func_190926_b() ? 0 : stack.func_190916_E(),
                            slot.func_111238_b()));
                }
            }
        }

        // Physical display width over the scaled screen width.
        double scale = screen.field_146294_l > 0
                ? (double) mc.field_71443_c / screen.field_146294_l : 0;

        return new Info(screen, hierarchy(screen.getClass()), screen.field_146294_l,
                screen.field_146295_m, scale, container, buttons, slots, raw != null);
    }

    /** Class hierarchy from the most derived class up to, but not including, {@code Object}. */
    public static List<String> hierarchy(Class<?> type) {
        List<String> names = new ArrayList<String>();
        // The walk follows superclasses only, not interfaces. Object itself gives an empty list.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            names.add(c.getName());
        }
        return names;
    }

    /** The slot with the given slot number, or null. */
    public static Slot slot(GuiContainer gui, int slotNumber) {
        if (gui.field_147002_h == null) return null;
        for (Slot slot : gui.field_147002_h.field_75151_b) {
            // This matches the slot number that clicks address, not the index within the slot's
            // inventory.
            if (slot.field_75222_d == slotNumber) return slot;
        }
        return null;
    }

    public static String itemName(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) return "empty";
        // An item with no registry name is reported as "unknown".
        ResourceLocation name = stack.func_77973_b().getRegistryName();
        return name == null ? "unknown" : name.toString();
    }

    /**
     * Writes one SCREEN_INFO record followed by one SCREEN_BUTTON or SCREEN_SLOT record per entry.
     * The coordinates are the scaled GuiScreen ones a click uses, not physical pixels.
     */
    public static void write(Info info, String requestKey, String requestValue) {
        LogRecord head = LogRecord.of(EventType.SCREEN_INFO)
                .add("side", "CLIENT")
                .add("screen", info.screenName());
        if (info.screen != null) {
            head.add("width", info.width)
                    .add("height", info.height)
                    .addDecimal("scale", info.scale)
                    .add("container", info.container)
                    .add("buttons", info.buttons.size())
                    .add("slots", info.slots.size())
                    .add("listed", info.listed());
            // The counts above stay the full sizes, and only the per-entry records below are
            // capped.
            if (info.buttons.size() > MAX_BUTTONS || info.slots.size() > MAX_SLOTS) {
                head.add("truncated", true);
            }
        }
        ToolkitLog.write(head.add(requestKey, requestValue));

        // Only the first MAX_BUTTONS buttons are written.
        for (int i = 0; i < info.buttons.size() && i < MAX_BUTTONS; i++) {
            ScreenTargets.Button b = info.buttons.get(i);
            ToolkitLog.write(LogRecord.of(EventType.SCREEN_BUTTON)
                    .add("side", "CLIENT")
                    .add("id", b.id)
                    .add("label", b.label)
                    .add("x", b.x).add("y", b.y)
                    .add("width", b.width).add("height", b.height)
                    .add("enabled", b.enabled)
                    .add("visible", b.visible)
                    .add(requestKey, requestValue));
        }
        for (int i = 0; i < info.slots.size() && i < MAX_SLOTS; i++) {
            ScreenTargets.SlotView s = info.slots.get(i);
            ToolkitLog.write(LogRecord.of(EventType.SCREEN_SLOT)
                    .add("side", "CLIENT")
                    // The slot number a click addresses, then the index within its inventory.
                    .add("slot", s.number)
                    .add("index", s.index)
                    .add("x", s.x).add("y", s.y)
                    .add("item", s.item)
                    .add("count", s.count)
                    .add("enabled", s.enabled)
                    .add(requestKey, requestValue));
        }
    }

    public static Map<String, String> summary(Info info) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("container", String.valueOf(info.container));
        fields.put("buttons", String.valueOf(info.buttons.size()));
        fields.put("slots", String.valueOf(info.slots.size()));
        fields.put("listed", info.listed());
        return fields;
    }

    /** Returns the text with its formatting codes stripped, or "" for null. */
    public static String plain(String text) {
        if (text == null) return "";
        String stripped = TextFormatting.func_110646_a(text);
        // The formatting strip is also guarded against null.
        return stripped == null ? "" : stripped;
    }

    private static List<GuiButton> buttons(GuiScreen screen) {
        Field field = buttonListField();
        if (field == null) return null;
        try {
            Object value = field.get(screen);
            // Only the container type is checked here. Entries are not checked, so read() casts
            // and skips nulls as it goes.
            return value instanceof List ? (List<GuiButton>) value : null;
        } catch (IllegalAccessException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Returns the text of the focused text field, or {@code null} when no screen is open or no
     * field has focus.
     *
     * <p>The field is found by walking the screen's instance fields level by level, descending
     * into nested GUI components and the elements of arrays and iterables, up to
     * {@link #MAX_FIELD_DEPTH} levels and {@link #MAX_FIELD_OBJECTS} visited objects.
     */
    public static String focusedFieldText(GuiScreen screen) {
        if (screen == null) return null;

        // Identity comparison counts distinct objects even when their equals() says they match,
        // and it stops cycles from being revisited.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        List<Object> level = new ArrayList<Object>();
        level.add(screen);
        seen.add(screen);

        // Depth 0 reads the screen's own fields, so up to MAX_FIELD_DEPTH + 1 levels are read.
        for (int depth = 0; depth <= MAX_FIELD_DEPTH && !level.isEmpty(); depth++) {
            List<Object> next = new ArrayList<Object>();

            for (Object holder : level) {
                for (Object value : fieldValues(holder)) {
                    String direct = textIfFocused(value, next, seen);
                    // The first focused field found in walk order wins.
                    if (direct != null) return direct;

                    // Elements of an array or an iterable are checked as well.
                    Iterable<?> items;
                    // Primitive arrays are not Object[] and fall to the continue below.
                    if (value instanceof Object[]) {
                        items = Arrays.asList((Object[]) value);
                    } else if (value instanceof Iterable) {
                        items = (Iterable<?>) value;
                    } else {
                        continue;
                    }
                    try {
                        for (Object item : items) {
                            direct = textIfFocused(item, next, seen);
                            if (direct != null) return direct;
                        }
                    } catch (RuntimeException unreadable) {
                        // A collection that fails to iterate is skipped.
                    }
                }
                // The cap is checked after each holder, so the set can pass MAX_FIELD_OBJECTS
                // while one holder is being read.
                if (seen.size() > MAX_FIELD_OBJECTS) return null;
            }
            level = next;
        }
        return null;
    }

    /**
     * Returns the text of a focused text field, or null. Nested GUI components and list entries
     * not seen before are queued for the next level instead.
     */
    private static String textIfFocused(Object value, List<Object> next, Set<Object> seen) {
        if (value instanceof GuiTextField) {
            GuiTextField field = (GuiTextField) value;
            // An unfocused text field yields null and is not queued for the next level.
            return field.func_146206_l() ? field.func_146179_b() : null;
        }
        // Other screens, such as a stored parent screen, are excluded so the walk stays within
        // this screen.
        if ((value instanceof Gui && !(value instanceof GuiScreen)) || value instanceof GuiSlot) {
            // add returns false for an object already seen, so each object is queued at most once.
            if (seen.add(value)) next.add(value);
            return null;
        }
        if (value instanceof GuiListExtended.IGuiListEntry) {
            if (seen.add(value)) next.add(value);
            return null;
        }
        return null;
    }

    /**
     * The non-null values of every non-static, non-primitive field the holder's class declares
     * and inherits, stopping at {@code Object} and at JDK classes. Classes or fields that cannot
     * be read are skipped.
     */
    private static List<Object> fieldValues(Object holder) {
        List<Object> values = new ArrayList<Object>();
        // JDK classes are not read field by field. Their contents are reached only by iterating
        // them in focusedFieldText.
        for (Class<?> type = holder.getClass(); type != null && type != Object.class
                && !type.getName().startsWith("java."); type = type.getSuperclass()) {
            Field[] fields;
            try {
                fields = type.getDeclaredFields();
            } catch (RuntimeException | LinkageError unreadable) {
                // The loop update still moves on to the superclass.
                continue;
            }
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                try {
                    // setAccessible can throw a RuntimeException, and that case is skipped like an
                    // unreadable field.
                    field.setAccessible(true);
                    Object value = field.get(holder);
                    if (value != null) values.add(value);
                } catch (IllegalAccessException | RuntimeException unreadable) {
                    // An unreadable field is skipped.
                }
            }
        }
        return values;
    }

    private static synchronized Field buttonListField() {
        if (!resolved) {
            // Marked before the lookup so that a lookup that throws is not repeated.
            resolved = true;
            try {
                buttonList = ObfuscationReflectionHelper.findField(GuiScreen.class, BUTTON_LIST);
            } catch (RuntimeException notFound) {
                buttonList = null;
            }
        }
        return buttonList;
    }
}
