/*
 * Walks the mod list through a fixed order of calls: open replaces the current screen with a mod
 * list and records which screen appeared, the first tick selects the mod, frames then count down
 * before an optional screenshot, and a later tick reports the screenshot's outcome. Every path
 * ends in finish, which runs at most once and hands the accumulated fields to the Done callback.
 * The stage field is the shared state that keeps tick, frame and the screenshot callback from
 * acting out of turn.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import com.veldemex.agenttesttoolkit.client.ScreenshotTaker;
import com.veldemex.agenttesttoolkit.client.screen.ScreenReader;
import com.veldemex.agenttesttoolkit.net.ScreenshotRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.client.GuiModList;
import net.minecraftforge.fml.client.GuiScrollingList;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 * Drives the mod list opened from the title screen. It opens the list,
 * selects the requested mod and scrolls it into view, and can take a
 * screenshot once the selection has settled. Forge's list and
 * CleanroomModList's list are supported. A mod that is loaded but not
 * shown fails as hidden, with the filter that hides it. Any other list
 * fails as unsupported. When the driver finishes, the title screen is
 * put back if the list is still showing.
 */
final class ModListDriver {

    /**
     * Status is "done" or "failed"; reason is null on success. The map passed is the driver's own
     * fields map, not a copy.
     */
    interface Done {
        void finished(String status, String reason, Map<String, String> fields);
    }

    static final String FORGE_LIST = "net.minecraftforge.fml.client.GuiModList";
    /**
     * Matched against the whole class hierarchy of the shown screen, so subclasses of this list
     * are driven as Cleanroom lists too.
     */
    static final String CLEANROOM_LIST = "com.cleanroommc.client.modlist.screen.ModListScreen";

    static final String REASON_NOT_FOUND = "notFound";
    static final String REASON_NOT_TITLE_SCREEN = "notTitleScreen";
    static final String REASON_UNSUPPORTED_LIST = "unsupportedList";
    static final String REASON_HIDDEN = "hidden";
    static final String REASON_LIST_CLOSED = "listClosed";

    /**
     * Frames to wait after selecting before the picture is taken.
     */
    static final int SETTLE_FRAMES = 2;

    /**
     * Moves OPENED to SELECTED in select, SELECTED to PICTURING in frame, and any stage to DONE in
     * finish.
     */
    private enum Stage { OPENED, SELECTED, PICTURING, DONE }

    private final MenuRequest request;
    private final ScreenshotTaker screenshots;
    private final Done done;
    /**
     * Insertion order is kept, so keys come out as modId, screen, then whichever of detail,
     * filter, name, version and file were added.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    /**
     * Captured in open before the list is shown, so finish can restore it.
     */
    private GuiScreen title;
    private GuiScreen list;
    private boolean cleanroom;

    private Stage stage = Stage.OPENED;
    private int frames;
    /**
     * Written by the screenshot callback and read by tick; pictureTaken is set last so tick only
     * acts once the outcome is known.
     */
    private boolean pictureTaken;
    private boolean pictureSaved;
    private String pictureReason;

    ModListDriver(MenuRequest request, ScreenshotTaker screenshots, Done done) {
        this.request = request;
        this.screenshots = screenshots;
        this.done = done;
    }

    static boolean isLoaded(String modId) {
        return Loader.instance().getIndexedModList().containsKey(modId);
    }

    void open(Minecraft mc) {
        // Only the first request argument is used as the mod id.
        title = mc.field_71462_r;
        String modId = request.getArgs().get(0);
        fields.put("modId", modId);
        mc.func_147108_a(new GuiModList(title));
        // Reads back whatever screen became current rather than keeping the constructed instance,
        // because a GuiOpenEvent handler may substitute another screen. A null result gets screen
        // "none" and then fails as unsupported with detail "none".
        list = mc.field_71462_r;
        String listClass = list == null ? "none" : list.getClass().getName();
        fields.put("screen", listClass);
        List<String> hierarchy =
            list == null ? new ArrayList<>() : ScreenReader.hierarchy(list.getClass());
        // Checked before the Forge case. A screen matching neither stays in OPENED and is finished
        // here as unsupported.
        if (hierarchy.contains(CLEANROOM_LIST)) {
            cleanroom = true;
        } else if (!(list instanceof GuiModList)) {
            // Only Forge's and Cleanroom's lists can be driven.
            fields.put("detail", listClass);
            finish(mc, "failed", REASON_UNSUPPORTED_LIST);
        }
    }

    void tick(Minecraft mc) {
        if (stage == Stage.DONE) {
            return;
        }
        // Any change of screen, including closing it, fails the run. This check comes before
        // selection, so a list that was swapped out is never touched.
        if (mc.field_71462_r != list) {
            finish(mc, "failed", REASON_LIST_CLOSED);
            return;
        }
        // Selection is deferred to the first tick after open rather than done inside open.
        if (stage == Stage.OPENED) {
            select(mc);
        } else if (stage == Stage.PICTURING && pictureTaken) {
            if (!pictureSaved) {
                // Uses the taker's reason when one is given, otherwise "noFile".
                finish(mc, "failed",
                    pictureReason == null ? "noFile" : pictureReason);
                return;
            }
            finish(mc, "done", null);
        }
    }

    void frame(Minecraft mc) {
        if (stage != Stage.SELECTED) {
            return;
        }
        // Let the selection settle for a few frames before the picture.
        if (++frames < SETTLE_FRAMES) {
            return;
        }
        // An empty screenshot name means no picture is wanted, so the run succeeds as soon as the
        // selection has settled.
        if (request.getScreenshot().isEmpty()) {
            finish(mc, "done", null);
            return;
        }
        // Set before takeLocal, so later frames return early even if the callback arrives late.
        stage = Stage.PICTURING;
        ScreenshotRequest picture = new ScreenshotRequest(
            request.getScreenshot(), 0, System.currentTimeMillis(), request.getHide());
        screenshots.takeLocal(picture, new ScreenshotTaker.Taken() {
            @Override
            public void taken(boolean saved, String file, String reason) {
                // Once the run is finished, the fields have already been handed to Done, so a late
                // file name is not added.
                if (file != null && stage != Stage.DONE) {
                    fields.put("file", file);
                }
                pictureTaken = true;
                pictureSaved = saved;
                pictureReason = reason;
            }
        });
    }

    boolean isDone() {
        return stage == Stage.DONE;
    }

    /**
     * Fails the run with the caller's reason. After an earlier finish this call does nothing.
     */
    void end(Minecraft mc, String reason) {
        finish(mc, "failed", reason);
    }

    private void select(Minecraft mc) {
        String modId = request.getArgs().get(0);
        try {
            // A non-null result names why the mod is not shown and is reported as the filter
            // field.
            String hidden = cleanroom ? selectCleanroom(modId) : selectForge(modId);
            if (hidden != null) {
                fields.put("filter", hidden);
                finish(mc, "failed", REASON_HIDDEN);
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            fields.put("detail", e.getClass().getSimpleName());
            finish(mc, "failed", REASON_UNSUPPORTED_LIST);
            return;
        }
        stage = Stage.SELECTED;
        frames = 0;
    }

    private String selectForge(String modId) throws ReflectiveOperationException {
        GuiModList screen = (GuiModList) list;
        List<?> mods = (List<?>) field(GuiModList.class, "mods").get(screen);
        List<String> ids = new ArrayList<>();
        for (Object mod : mods) {
            // Entries that are not ModContainer become empty ids, which keeps the positions in ids
            // aligned with mods.
            ids.add(mod instanceof ModContainer ? ((ModContainer) mod).getModId() : "");
        }
        int index = ModListChoice.indexOf(ids, modId);
        if (index < 0) {
            // A loaded mod with a parent mod is reported as "childOf:" plus the parent's id;
            // anything else missing is "notListed".
            ModContainer container = Loader.instance().getIndexedModList().get(modId);
            if (container != null && container.getMetadata() != null
                && container.getMetadata().parentMod != null) {
                return "childOf:" + container.getMetadata().parentMod.getModId();
            }
            return "notListed";
        }
        screen.selectModIndex(index);
        Object slots = field(GuiModList.class, "modList").get(screen);
        Class<?> scrolling = GuiScrollingList.class;
        int top = field(scrolling, "top").getInt(slots);
        int bottom = field(scrolling, "bottom").getInt(slots);
        int slotHeight = field(scrolling, "slotHeight").getInt(slots);
        field(scrolling, "scrollDistance")
            .setFloat(slots, ModListChoice.scrollFor(index, slotHeight, bottom - top, mods.size() * slotHeight + 1));
        ModContainer mod = (ModContainer) mods.get(index);
        fields.put("name", mod.getName());
        fields.put("version", mod.getDisplayVersion());
        return null;
    }

    private String selectCleanroom(String modId) throws ReflectiveOperationException {
        Object widget = field(list.getClass(), "modList").get(list);
        // Entries whose data is null are skipped. The id is compared with equals, so only an equal
        // String matches.
        List<?> entries = (List<?>) method(widget.getClass(), "children", 0).invoke(widget);
        Object entry = null;
        Object data = null;
        for (Object candidate : entries) {
            Object candidateData = method(candidate.getClass(), "getData", 0).invoke(candidate);
            Object id = candidateData == null
                ? null : method(candidateData.getClass(), "getModId", 0).invoke(candidateData);
            if (modId.equals(id)) {
                entry = candidate;
                data = candidateData;
                break;
            }
        }
        if (entry == null) {
            // The mod was not found among the shown entries, so the active filters are reported in
            // its place.
            return cleanroomFilters();
        }
        // Select the entry on the screen and in the list, then scroll it into view.
        method(list.getClass(), "setSelectedModData", 1).invoke(list, data);
        method(widget.getClass(), "setSelected", 1).invoke(widget, entry);
        method(widget.getClass(), "centerScrollOn", 1).invoke(widget, entry);
        Object name = method(data.getClass(), "getDisplayName", 0).invoke(data);
        Object version = method(data.getClass(), "getVersion", 0).invoke(data);
        fields.put("name", name == null ? "" : name.toString());
        fields.put("version", version == null ? "" : version.toString());
        return null;
    }

    private String cleanroomFilters() {
        String query = null;
        Map<String, Boolean> options = new LinkedHashMap<>();
        try {
            // The query and option flags are read as static fields. A failed read leaves the query
            // null.
            Object value = field(list.getClass(), "optionQuery").get(null);
            query = value == null ? null : value.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            query = null;
        }
        // Each pair maps a static field name on the list class to the key reported for it. An
        // option that cannot be read is left out of the map.
        String[][] names = {
            {"OPTION_HIDE_LIBRARIES", "hideLibraries"},
            {"OPTION_HIDE_CHILD_MODS", "hideChildMods"},
            {"OPTION_CONFIGS_ONLY", "configsOnly"},
            {"OPTION_UPDATES_ONLY", "updatesOnly"},
            {"OPTION_FAVOURITES_ONLY", "favouritesOnly"}
        };
        for (String[] name : names) {
            try {
                Object flag = field(list.getClass(), name[0]).get(null);
                Object on = flag == null
                    ? null : method(flag.getClass(), "booleanValue", 0).invoke(flag);
                // A null or non-true flag counts as false.
                options.put(name[1], Boolean.TRUE.equals(on));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return ModListChoice.filters(query, options);
    }

    private void finish(Minecraft mc, String status, String reason) {
        // This guard makes finish run at most once, so Done fires a single time even when end,
        // tick and frame race.
        if (stage == Stage.DONE) {
            return;
        }
        stage = Stage.DONE;
        // Put the title screen back if the list is still showing.
        if (list != null && mc.field_71462_r == list) {
            mc.func_147108_a(title);
        }
        done.finished(status, reason, fields);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The search climbs superclasses and the first class declaring the name wins, so a
        // subclass field shadows a field in its parent.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method method(Class<?> type, String name, int parameters)
        throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            // Methods are matched by name and parameter count only. Among overloads of equal
            // count, whichever getDeclaredMethods returns first is used, and that order is
            // unspecified.
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)
                    && method.getParameterTypes().length == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
