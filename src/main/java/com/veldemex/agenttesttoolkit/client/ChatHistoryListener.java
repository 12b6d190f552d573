package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;
import com.veldemex.agenttesttoolkit.net.ToolkitNotice;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * The client half of hideChatHistory: the toggle key, the replacement of the
 * vanilla chat screen while history is hidden, and the notices shown in the
 * prompt panel meanwhile. Notices are handed to the client thread before they
 * touch the panel.
 */
public final class ChatHistoryListener implements ToolkitChannel.NoticeReceiver {

    static final String KEY_NAME = "key.agenttesttoolkit.toggleChatHistory";
    static final String KEY_CATEGORY = "key.categories.agenttesttoolkit";
    private static final String DEFAULT_TEXT = "field_146409_v";

    private final ChatHistory history;
    private final PromptPanel panel;
    private final KeyBinding toggle =
            new KeyBinding(KEY_NAME, KeyConflictContext.IN_GAME, 0, KEY_CATEGORY);
    /** Resolved at most once, so a field that cannot be found is looked up
     *  once rather than on every open of the chat screen. */
    private boolean defaultTextResolved;
    private Field defaultTextField;
    private boolean defaultTextUnreadable;

    public ChatHistoryListener(ChatHistory history, PromptPanel panel) {
        this.history = history;
        this.panel = panel;
    }

    public void start(boolean hideFromConfig) {
        ClientRegistry.registerKeyBinding(toggle);
        write(history.startFromConfig(hideFromConfig));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so presses are handled once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Each true result toggles once and logs its own record.
        while (toggle.func_151468_f()) {
            write(history.toggleByKey());
            // Showing history again removes any notice already on the panel.
            if (!history.showsNotice()) {
                panel.clearNotice();
            }
        }
    }

    /**
     * Swaps the vanilla chat screen for one that hides the history, carrying
     * over its opening text. The screen is left as it is when that text
     * cannot be read.
     */
    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        GuiScreen opening = event.getGui();
        // A null screen gives a null name, which replacesScreen rejects.
        String name = opening == null ? null : opening.getClass().getName();
        if (!ChatHistory.replacesScreen(name, history.isHidden())) {
            return;
        }
        // The cast holds because the class name matched GuiChat exactly.
        String defaultText = defaultText((GuiChat) opening);
        if (defaultText != null) {
            event.setGui(new HistoryHiddenChat(defaultText));
        }
    }

    /**
     * A chat screen's opening text, read by reflection; an unset field reads
     * as an empty string, and null means the text could not be read.
     */
    private String defaultText(GuiChat screen) {
        try {
            if (!defaultTextResolved) {
                // The flag is set before the lookup, so the lookup runs only once, even if it
                // throws.
                defaultTextResolved = true;
                defaultTextField = ObfuscationReflectionHelper.findField(GuiChat.class, DEFAULT_TEXT);
            }
            if (defaultTextField == null) {
                return null;
            }
            Object value = defaultTextField.get(screen);
            if (value == null || value instanceof String) {
                return value == null ? "" : (String) value;
            }
            // A value of another type is reported, and the vanilla screen is kept.
            unreadable("the field holds " + value.getClass().getName());
        } catch (IllegalAccessException | RuntimeException e) {
            unreadable(e.toString());
        }
        return null;
    }

    /** Logged once for the whole session. */
    private void unreadable(String detail) {
        if (!defaultTextUnreadable) {
            // After the first report, later failures are silent.
            defaultTextUnreadable = true;
            ToolkitLog.error("The chat screen's opening text cannot be read;"
                    + " hidden chat lines keep their hover and clicks", detail);
        }
    }

    @Override
    public void receive(ToolkitNotice notice) {
        // Receipt only schedules the delivery; the panel is touched inside the Runnable.
        Minecraft.func_71410_x().func_152344_a(deliveryOf(history, panel, notice));
    }

    static Runnable deliveryOf(ChatHistory history, PromptPanel panel, ToolkitNotice notice) {
        return new Runnable() {
            @Override
            public void run() {
                deliver(history, panel, notice.getText(), notice.getTicks());
            }
        };
    }

    static void deliver(ChatHistory history, PromptPanel panel, String text, int ticks) {
        // The check runs at delivery, so a toggle between receipt and delivery decides whether the
        // notice shows.
        if (history.showsNotice()) {
            panel.showNotice(text, ticks);
        }
    }

    private static void write(LogRecord record) {
        // startFromConfig returns null when nothing changed.
        if (record != null) {
            ToolkitLog.write(record);
        }
    }
}
