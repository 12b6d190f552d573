package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

/**
 * Client-side state of the hideChatHistory option: whether vanilla chat
 * history is hidden, and a log record for each change saying who made it.
 * {@link ChatHistoryListener} is the client-only half.
 */
public final class ChatHistory {

    /** The option's name in log records. */
    public static final String OPTION = "hideChatHistory";

    /** {@code by} when the change was applied from the startup configuration. */
    public static final String BY_CONFIG = "config";

    /** {@code by} when the player pressed the toggle key. */
    public static final String BY_KEY = "key";

    /** Class name of the vanilla chat screen, which is replaced while
     *  history is hidden. */
    static final String VANILLA_CHAT = "net.minecraft.client.gui.GuiChat";

    /**
     * Starts false, so history is showing until config or the key changes it.
     */
    private boolean hidden;

    /** Applies the configured start value; null when nothing changes. */
    public LogRecord startFromConfig(boolean hide) {
        // A config value equal to the current state logs nothing, and that includes a first start
        // with false.
        if (hide == hidden) {
            return null;
        }
        hidden = hide;
        return record(hidden, BY_CONFIG);
    }

    /** Hides the history when it is showing and shows it when it is not. */
    public LogRecord toggleByKey() {
        // Unlike the config path, every key toggle returns a record.
        hidden = !hidden;
        return record(hidden, BY_KEY);
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Notices go to the panel only while history is hidden.
     */
    public boolean showsNotice() {
        return hidden;
    }

    /** Whether the opening screen is the vanilla chat screen and history is
     *  hidden, so the screen should be replaced. */
    public static boolean replacesScreen(String screenClassName, boolean hidden) {
        // The constant is on the left, so a null screen name gives false. Only the exact class
        // matches, and subclasses are left alone.
        return hidden && VANILLA_CHAT.equals(screenClassName);
    }

    static LogRecord record(boolean value, String by) {
        return LogRecord.of(EventType.CLIENT_OPTION)
                .add("side", "CLIENT")
                .add("option", OPTION)
                .add("value", value)
                .add("by", by);
    }
}
