package com.veldemex.agenttesttoolkit.config;

import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * The toolkit's settings, from {@code config/devtool/devtool.cfg} in Forge's configuration
 * syntax. The file is written with the defaults when absent, and read again by {@link #get()}
 * once it changes on disk, so an edit applies without a restart. Before {@link #load} the
 * defaults apply and there is no toolkit folder.
 */
public final class ToolkitConfigLoader {

    /** The toolkit's folder inside the game's config folder. */
    static final String FOLDER = "devtool";
    static final String FILE = "devtool.cfg";
    static final String INBOX = "inbox";
    static final String CLIENT = "client";
    static final String INSPECT = "inspect";

    // Off by default: the inbox lets any local program type commands as the operator.
    static final boolean INBOX_ENABLED = false;
    static final int REJOIN_WINDOW_SECONDS = 60;
    static final int MAX_NBT_OUTPUT_LENGTH = 256;
    // On by default: having the toolkit on the client is the opt-in; this switch opts out.
    static final boolean CLIENT_ALLOW_ACTIONS = true;

    private static ToolkitConfigLoader current = new ToolkitConfigLoader();
    private static File directory;
    private static File file;
    /** lastModified and length of the file as last read, to notice a change. */
    private static long readStamp;
    private static long readLength;

    private final boolean inboxEnabled;
    private final boolean inboxOpenOnLocalJoin;
    private final boolean inboxLocalJoinOperator;
    private final int inboxRejoinWindowSeconds;
    private final int maxNbtOutputLength;
    private final boolean clientAllowActions;
    private final boolean clientRequestChannel;
    private final boolean clientDismissTutorial;
    private final boolean clientHideChatHistory;

    /** The defaults, in force before {@link #load}. */
    private ToolkitConfigLoader() {
        inboxEnabled = INBOX_ENABLED;
        inboxOpenOnLocalJoin = false;
        inboxLocalJoinOperator = false;
        inboxRejoinWindowSeconds = REJOIN_WINDOW_SECONDS;
        maxNbtOutputLength = MAX_NBT_OUTPUT_LENGTH;
        clientAllowActions = CLIENT_ALLOW_ACTIONS;
        clientRequestChannel = false;
        clientDismissTutorial = false;
        clientHideChatHistory = false;
    }

    /** Reads every setting, adding missing ones with their defaults. */
    private ToolkitConfigLoader(Configuration c) {
        inboxEnabled = c.getBoolean("enabled", INBOX, INBOX_ENABLED,
                "Master switch for the agent inbox (config/devtool/inbox/).");
        inboxOpenOnLocalJoin = c.getBoolean("openOnLocalJoin", INBOX, false,
                "Open the inbox for the host (integrated server) or a proven local player (dedicated server) on joining.");
        inboxLocalJoinOperator = c.getBoolean("localJoinOperator", INBOX, false,
                "Dedicated offline-mode server: give a proven local player operator rights until they leave.");
        inboxRejoinWindowSeconds = c.getInt("rejoinWindowSeconds", INBOX, REJOIN_WINDOW_SECONDS, 1, 3600,
                "Seconds a client reconnect may take while the inbox waits for its operator.");
        maxNbtOutputLength = c.getInt("maxNbtOutputLength", INSPECT, MAX_NBT_OUTPUT_LENGTH, 16, 65536,
                "Most characters of a compound, list or array value quoted from NBT.");
        clientAllowActions = c.getBoolean("allowActions", CLIENT, CLIENT_ALLOW_ACTIONS,
                "Let the server's devtool client steps act through this client.");
        clientRequestChannel = c.getBoolean("requestChannel", CLIENT, false,
                "Read requests from config/devtool/client-inbox/ (main menu and worlds).");
        clientDismissTutorial = c.getBoolean("dismissTutorial", CLIENT, false,
                "Switch the vanilla tutorial hints off at the main menu.");
        clientHideChatHistory = c.getBoolean("hideChatHistory", CLIENT, false,
                "Start with the vanilla chat history hidden.");
    }

    /**
     * Reads (or writes with defaults) {@code <configFolder>/devtool/devtool.cfg}.
     *
     * @param configFolder the game's config folder
     */
    public static synchronized ToolkitConfigLoader load(File configFolder) {
        directory = new File(configFolder, FOLDER);
        file = new File(directory, FILE);
        read();
        return current;
    }

    /** @return the settings, read again first when the file has changed since */
    public static synchronized ToolkitConfigLoader get() {
        if (file != null && (file.lastModified() != readStamp || file.length() != readLength)) {
            read();
        }
        return current;
    }

    /** @return {@code config/devtool/}, or null before {@link #load} */
    public static synchronized File getConfigDirectory() {
        return directory;
    }

    private static void read() {
        try {
            directory.mkdirs();
            Configuration config = new Configuration(file);
            config.load();
            ToolkitConfigLoader next = new ToolkitConfigLoader(config);
            if (config.hasChanged()) {
                config.save();
            }
            current = next;
        } catch (RuntimeException e) {
            // The settings in force stay; the file is not tried again until it changes.
            ToolkitLog.error("Toolkit configuration could not be read", file + ": " + e);
        }
        readStamp = file.lastModified();
        readLength = file.length();
    }

    public boolean isInboxEnabled() {
        return inboxEnabled;
    }

    public boolean isInboxOpenOnLocalJoin() {
        return inboxOpenOnLocalJoin;
    }

    public boolean isInboxLocalJoinOperator() {
        return inboxLocalJoinOperator;
    }

    public int getInboxRejoinWindowSeconds() {
        return inboxRejoinWindowSeconds;
    }

    public int getMaxNbtOutputLength() {
        return maxNbtOutputLength;
    }

    public boolean isClientAllowActions() {
        return clientAllowActions;
    }

    public boolean isClientRequestChannel() {
        return clientRequestChannel;
    }

    public boolean isClientDismissTutorial() {
        return clientDismissTutorial;
    }

    public boolean isClientHideChatHistory() {
        return clientHideChatHistory;
    }
}
