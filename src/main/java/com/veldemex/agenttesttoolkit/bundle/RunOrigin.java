package com.veldemex.agenttesttoolkit.bundle;

/**
 * Who a bundle run answers to, and by which channel.
 */
public final class RunOrigin {

    public static final String CHAT = "chat";
    public static final String CONSOLE = "console";
    public static final String COMMAND_BLOCK = "commandBlock";
    public static final String JOIN = "join";
    public static final String INBOX = "inbox";
    /** A nested bundle run. */
    public static final String NESTED = "nested";
    public static final String OTHER = "other";

    private final String caller;
    private final String channel;
    private final int permissionLevel;
    private final String requestId;

    public RunOrigin(String caller, String channel, int permissionLevel) {
        this(caller, channel, permissionLevel, null);
    }

    /**
     * @throws IllegalArgumentException when {@code channel} is null or empty.
     */
    public RunOrigin(String caller, String channel, int permissionLevel, String requestId) {
        // Only the channel is required; caller and requestId may be null.
        if (channel == null || channel.isEmpty()) {
            throw new IllegalArgumentException("a run origin must name its channel");
        }
        this.caller = caller;
        this.channel = channel;
        this.permissionLevel = permissionLevel;
        this.requestId = requestId;
    }

    public String getCaller() {
        return caller;
    }

    public String getChannel() {
        return channel;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The request id a run carries: a nested run takes its parent's (none without a parent), any other run
     * takes the id of the request dispatching it.
     */
    public static String requestIdFor(boolean nested, RunOrigin parentOrigin, String dispatchingRequestId) {
        if (!nested) {
            // A top-level run takes the dispatching id as given, null included.
            return dispatchingRequestId;
        }
        // A nested run with no parent origin carries no request id.
        return parentOrigin == null ? null : parentOrigin.getRequestId();
    }
}
