package com.veldemex.agenttesttoolkit.net;

import com.veldemex.agenttesttoolkit.inbox.InputOptions;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Server → client request to perform an input step, described by its words (see {@link
 * InputOptions}), with the token its answer is correlated by, the request tick, an optional aim
 * point and the forwarding session's name.
 */
public final class InputRequest implements IMessage {

    /** Most words accepted on decode. */
    static final int MAX_WORDS = 32;

    /** The step's words as sent; null after a decode that refused the word count. */
    private String[] words;

    /** Parsed from {@link #words}; null when they do not parse. */
    private InputOptions options;

    /** The token the answer is correlated by (see {@link ClientActionRequest#isValidToken}). */
    private String token;

    /** The tick the request was made, echoed on the answer. */
    private long requestTick;

    /** Whether an aim point is carried. */
    private boolean aimed;
    /**
     * Meaningful only when aimed, and written and read only then.
     */
    private double aimX, aimY, aimZ;

    /** The forwarding session's name; empty when none. */
    private String forwardedBy = "";

    public InputRequest() { }

    public InputRequest(InputOptions options, String token, long requestTick) {
        // The options are turned into words and parsed back, so options holds the parsed copy.
        this(toArray(options.toWords()), token, requestTick);
    }

    InputRequest(String[] words, String token, long requestTick) {
        this.words = words;
        // Null when the words do not parse; getStep then falls back to the first word.
        this.options = InputOptions.parse(words);
        this.token = token;
        this.requestTick = requestTick;
    }

    private static String[] toArray(List<String> words) {
        return words.toArray(new String[0]);
    }

    /** Sets an aim point for the step. */
    public InputRequest withAim(double x, double y, double z) {
        this.aimed = true;
        this.aimX = x;
        this.aimY = y;
        this.aimZ = z;
        return this;
    }

    /** The words parse, the token is valid, an aim point is finite, and the forwarding name is
     *  valid. */
    public boolean isValid() {
        // The aim coordinates are checked only when an aim point is set.
        return options != null && ClientActionRequest.isValidToken(token)
                && (!aimed || (isFinite(aimX) && isFinite(aimY) && isFinite(aimZ)))
                && ForwardedBy.isValid(forwardedBy);
    }

    /** Sets the forwarding session's name; null becomes empty. */
    public InputRequest withForwardedBy(String name) {
        this.forwardedBy = name == null ? "" : name;
        return this;
    }

    public String getForwardedBy() {
        return forwardedBy;
    }

    /** Drops the forwarding name for a client whose Hello version cannot read it. */
    void keepForwardedByFor(String helloVersion) {
        // A client older than 1.11.0 then gets no trailing name on the wire.
        forwardedBy = ForwardedBy.forTarget(forwardedBy, helloVersion);
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /** The parsed step, or null when the words did not parse. */
    public InputOptions getOptions() {
        return options;
    }

    /** Whether an answer can be sent: the words were decoded and the token is valid. */
    public boolean isAnswerable() {
        // Unlike isValid, words that do not parse still allow an answer; only a refused word count
        // or an invalid token prevents one.
        return words != null && ClientActionRequest.isValidToken(token);
    }

    /** The parsed step name, or else the first word capped at 64 characters. */
    public String getStep() {
        if (options != null) {
            return options.getStep();
        }
        String word = words == null || words.length == 0 ? "" : words[0];
        // A first word of 100 chars gives its first 64, and no words gives "".
        return word.length() <= 64
                ? word : word.substring(0, 64);
    }

    public String getToken() {
        return token;
    }

    public long getRequestTick() {
        return requestTick;
    }

    public boolean isAimed() {
        return aimed;
    }

    public double getAimX() {
        return aimX;
    }

    public double getAimY() {
        return aimY;
    }

    public double getAimZ() {
        return aimZ;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        words = readWords(buf);
        if (words == null) {
            options = null;
            return;
        }
        // Fields are read in the order toBytes writes them.
        token = ByteBufUtils.readUTF8String(buf);
        requestTick = buf.readLong();
        aimed = buf.readBoolean();
        if (aimed) {
            aimX = buf.readDouble();
            aimY = buf.readDouble();
            aimZ = buf.readDouble();
        }
        // Last on the wire; a sender that wrote no name leaves no bytes, and the field reads as
        // "".
        forwardedBy = ForwardedBy.read(buf);
        options = words == null ? null : InputOptions.parse(words);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        writeWords(buf, words);
        ByteBufUtils.writeUTF8String(buf, token);
        buf.writeLong(requestTick);
        buf.writeBoolean(aimed);
        if (aimed) {
            buf.writeDouble(aimX);
            buf.writeDouble(aimY);
            buf.writeDouble(aimZ);
        }
        // Omitted when empty, which matches read giving "" when no bytes trail.
        if (ForwardedBy.isWritten(forwardedBy)) {
            ForwardedBy.write(buf, forwardedBy);
        }
    }

    /** Writes the word count followed by each word. */
    static void writeWords(ByteBuf buf, String[] words) {
        // The count is not capped here; more than 32 words are refused on the receiving side.
        ByteBufUtils.writeVarInt(buf, words.length, 5);
        for (String word : words) {
            ByteBufUtils.writeUTF8String(buf, word);
        }
    }

    /** Reads the words, or returns null for a count outside 0..{@link #MAX_WORDS}, after
     *  skipping the rest of the buffer. */
    static String[] readWords(ByteBuf buf) {
        // Read as a varint of at most 5 bytes, which can decode to a negative count.
        int count = ByteBufUtils.readVarInt(buf, 5);
        if (count < 0 || count > MAX_WORDS) {
            // The rest of the buffer is skipped so no later field is read out of place. The token
            // stays null, so the request is not answerable and the handler drops it.
            buf.skipBytes(buf.readableBytes());
            return null;
        }
        String[] words = new String[count];
        for (int i = 0; i < count; i++) {
            words[i] = ByteBufUtils.readUTF8String(buf);
        }
        return words;
    }

    /** Hands an answerable request to the client's input receiver, when one is set. */
    public static final class Handler implements IMessageHandler<InputRequest, IMessage> {
        @Override
        public IMessage onMessage(InputRequest message, MessageContext ctx) {
            ToolkitChannel.InputReceiver receiver = ToolkitChannel.inputReceiver();
            // A request whose words do not parse is still handed over when answerable; with no
            // receiver set, the message is dropped.
            if (receiver != null && message.isAnswerable()) {
                receiver.receive(message);
            }
            return null;
        }
    }
}
