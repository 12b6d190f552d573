package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * The server's order for one client step: which step, how long to stay away
 * for a reconnect, and a token the matching report must echo. The token is at
 * most 64 ASCII letters and digits; anything else makes the request invalid.
 */
public final class ClientActionRequest implements IMessage {
    /** Drop the connection for the away period, then reconnect. */
    public static final String RECONNECT = "reconnect";
    /** Respawn the player. */
    public static final String RESPAWN = "respawn";
    /** Close the open screen. */
    public static final String CLOSE = "close";
    /** Disconnect with no reconnect. */
    public static final String QUIT = "quit";

    /** The steps a request may name. */
    public static final List<String> STEPS = Arrays.asList(RECONNECT, RESPAWN, CLOSE, QUIT);

    /** Longest accepted away period. */
    public static final int MAX_AWAY_SECONDS = 60;

    /** Up to 64 ASCII letters and digits. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9]{0,64}");

    private String step;
    private int awaySeconds;
    /** Echoed by the matching report. */
    private String token;
    /** The tick the request was made on. */
    private long requestTick;
    /** The logout flag carried with the step. */
    private boolean logout;
    /** Who forwarded the request; empty when nobody did. */
    private String forwardedBy = "";

    /**
     * Empty constructor for decoding; the fields are set by {@link #fromBytes}.
     */
    public ClientActionRequest() {}

    /**
     * A request without the logout flag. A null token reads as the empty
     * string.
     */
    public ClientActionRequest(String step, int awaySeconds, String token, long requestTick) {
        // The logout flag defaults to false.
        this(step, awaySeconds, token, requestTick, false);
    }

    /**
     * A request stating the logout flag. A null token reads as the empty
     * string.
     */
    public ClientActionRequest(String step, int awaySeconds, String token, long requestTick, boolean logout) {
        // The step is not normalized: a null step stays null and fails isValidStep.
        this.step = step;
        this.awaySeconds = awaySeconds;
        this.token = token == null ? "" : token;
        this.requestTick = requestTick;
        this.logout = logout;
    }

    /** Whether the step is one of {@link #STEPS}. */
    public static boolean isValidStep(String step) {
        return step != null && STEPS.contains(step);
    }

    /** Whether the away period lies between zero and {@link #MAX_AWAY_SECONDS}. */
    public static boolean isValidAway(int awaySeconds) {
        // Both bounds are inclusive, so 0 and 60 pass, while -1 and 61 fail.
        return awaySeconds >= 0 && awaySeconds <= MAX_AWAY_SECONDS;
    }

    /** Whether the token is at most 64 ASCII letters and digits. Empty passes. */
    static boolean isValidToken(String token) {
        // matches() needs the whole string to fit, so an empty token passes and a 65-character
        // token or any punctuation fails.
        return token != null && TOKEN.matcher(token).matches();
    }

    /** Whether the step, away period, token and forwarder are all valid. */
    public boolean isValid() {
        // The handler drops any request that fails here, with no reply.
        return isValidStep(step) && isValidAway(awaySeconds) && isValidToken(token)
                && ForwardedBy.isValid(forwardedBy);
    }

    /**
     * Sets who forwarded the request; null reads as empty.
     */
    public ClientActionRequest withForwardedBy(String name) {
        this.forwardedBy = name == null ? "" : name;
        return this;
    }

    /** Who forwarded the request, empty when nobody did. */
    public String getForwardedBy() {
        return forwardedBy;
    }

    /**
     * Keeps the forwarder only as far as the target's toolkit version allows.
     */
    void keepForwardedByFor(String version) {
        // The forwarder is replaced by whatever ForwardedBy.forTarget returns for that version.
        forwardedBy = ForwardedBy.forTarget(forwardedBy, version);
    }

    public String getStep() {
        return step;
    }

    public int getAwaySeconds() {
        return awaySeconds;
    }

    public String getToken() {
        return token;
    }

    public long getRequestTick() {
        return requestTick;
    }

    public boolean isLogout() {
        return logout;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        step = ByteBufUtils.readUTF8String(buf);
        awaySeconds = buf.readInt();
        token = ByteBufUtils.readUTF8String(buf);
        requestTick = buf.readLong();
        // A packet that ends here reads the flag as false.
        logout = buf.isReadable() && buf.readBoolean();
        forwardedBy = ForwardedBy.read(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, step);
        buf.writeInt(awaySeconds);
        ByteBufUtils.writeUTF8String(buf, token);
        buf.writeLong(requestTick);
        // The flag is written only when set or when a forwarder follows it.
        boolean forwarded = ForwardedBy.isWritten(forwardedBy);
        // When a forwarder follows, the flag is written even if false. The reader always takes a
        // boolean before the forwarder, and without it would read the forwarder's first byte as
        // the flag.
        if (logout || forwarded) {
            buf.writeBoolean(logout);
        }
        if (forwarded) {
            ForwardedBy.write(buf, forwardedBy);
        }
    }

    /**
     * Passes a valid request to the registered action receiver, if there is
     * one.
     */
    public static final class Handler implements IMessageHandler<ClientActionRequest, IMessage> {
        @Override
        public IMessage onMessage(ClientActionRequest message, MessageContext ctx) {
            ToolkitChannel.ActionReceiver receiver = ToolkitChannel.actionReceiver();
            // With no receiver registered, even a valid request is dropped without a reply.
            if (receiver != null && message.isValid()) {
                receiver.receive(message);
            }
            return null;
        }
    }
}
