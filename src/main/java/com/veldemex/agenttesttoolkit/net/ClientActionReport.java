package com.veldemex.agenttesttoolkit.net;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * The client's answer to one action: which step, what happened, the reason,
 * the screen and what was showing, the token of the request and its tick.
 *
 * <p>The {@code fields} are extra detail appended after those, written as
 * a count then pairs of UTF8 strings. A writer leaves the block out when there
 * are none, and a reader takes its absence as no fields.
 */
public final class ClientActionReport implements IMessage {
    /** The longest reason, screen or showing text a valid report may carry. */
    private static final int MAX_TEXT = 128;
    private String step;
    private String result;
    private String reason;
    private String screen;
    /** What the client was showing when the step ran. */
    private String showing;
    private String token;
    private long requestTick;
    /**
     * Extra per-step detail, written after the fixed part as a count then
     * pairs of UTF8 strings. Insertion-ordered so the reader sees it the way
     * the client put it; the writer omits the block when it is empty.
     */
    private final LinkedHashMap<String, String> fields = new LinkedHashMap<>();

    /**
     * Whether the step, result, texts, token and fields are all acceptable.
     * The step is an action step or a capability token step.
     */
    boolean isValid() {
        // Strings are never null here, because the constructor maps null to empty and decoding
        // always reads a string. An empty reason, screen or showing passes.
        return (ClientActionRequest.isValidStep(step) || ClientCapabilities.isTokenStep(step))
                && RESULTS.contains(result) && reason.length() <= MAX_TEXT && screen.length() <= MAX_TEXT
                && showing.length() <= MAX_TEXT && ClientActionRequest.isValidToken(token) && fieldsValid();
    }

    /** The results a report may carry. */
    static final List<String> RESULTS =
            Arrays.asList("done", "refused", "failed", "left", "started");

    /**
     * Builds a report for one action. Any null text reads as the empty
     * string.
     */
    public ClientActionReport(String step, String result, String reason, String screen,
                              String showing, String token, long requestTick) {
        this.step = step == null ? "" : step;
        this.result = result == null ? "" : result;
        this.reason = reason == null ? "" : reason;
        this.screen = screen == null ? "" : screen;
        this.showing = showing == null ? "" : showing;
        this.token = token == null ? "" : token;
        this.requestTick = requestTick;
    }

    /** The most extra fields a valid report may carry. */
    public static final int MAX_FIELDS = 32;

    /** The longest value a field may carry. */
    static final int MAX_FIELD_VALUE = 256;

    /** Empty constructor for decoding; the fields are set by {@link #fromBytes}. */
    public ClientActionReport() {}

    /** Adds extra detail fields, overwriting any with the same name. */
    public ClientActionReport withFields(Map<String, String> details) {
        if (details != null) {
            fields.putAll(details);
        }
        return this;
    }

    /** The extra detail the client attached, name to value, in the order it was put. */
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    /** Set when the decoded field count exceeded {@link #MAX_FIELDS}. */
    private boolean tooManyFields;

    /** Whether every field has a known name and an acceptable value. */
    private boolean fieldsValid() {
        // The flag covers a decoded count over the limit, which leaves the map empty. The size
        // check covers fields added locally through withFields.
        if (tooManyFields || fields.size() > MAX_FIELDS) {
            return false;
        }
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String value = entry.getValue();
            // Since && binds tighter than ||, the three name lookups form one clause. A field
            // fails for an unknown name, a null value, a value over 256 chars or any control
            // character.
            if (!FIELDS_FROM_1_10_0.contains(entry.getKey())
                            && !FIELDS_FROM_1_11_0.contains(entry.getKey())
                            && !FIELD_NAMES.contains(entry.getKey())
                    || value == null || value.length() > MAX_FIELD_VALUE || hasControlCharacter(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            // ISO control covers U+0000 to U+001F and U+007F to U+009F, so tabs and newlines also
            // make a value invalid.
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy of the fields without those the given server version predates.
     */
    public static Map<String, String> fieldsFor(String serverVersion, Map<String, String> fields) {
        // The result is a copy, so the caller's map is left untouched and insertion order is kept.
        Map<String, String> out = new LinkedHashMap<>(fields);
        // Names added at 1.10.0 are removed for a server below it. A server below both versions
        // loses both lists.
        if (!ToolkitChannel.saidAtLeast(serverVersion, ToolkitChannel.VERSION_1_10_0)) {
            out.keySet().removeAll(FIELDS_FROM_1_10_0);
        }
        if (!ToolkitChannel.saidAtLeast(serverVersion, ToolkitChannel.VERSION_1_11_0)) {
            out.keySet().removeAll(FIELDS_FROM_1_11_0);
        }
        return out;
    }

    public String getStep() {
        return step;
    }

    public String getResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    /** The screen the client had open when the step ran. */
    public String getScreen() {
        return screen;
    }

    /** What the client was showing when the step ran. */
    public String getShowing() {
        return showing;
    }

    public String getToken() {
        return token;
    }

    public long getRequestTick() {
        return requestTick;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        step = ByteBufUtils.readUTF8String(buf);
        result = ByteBufUtils.readUTF8String(buf);
        reason = ByteBufUtils.readUTF8String(buf);
        screen = ByteBufUtils.readUTF8String(buf);
        showing = ByteBufUtils.readUTF8String(buf);
        token = ByteBufUtils.readUTF8String(buf);
        requestTick = buf.readLong();
        // Cleared so that a reused instance carries no fields from an earlier decode.
        fields.clear();
        // A packet ending after the tick decodes with no fields, matching a writer that omits the
        // block when empty.
        if (buf.isReadable()) {
            // The count is one unsigned byte, 0 to 255, so anything from 33 up is caught by the
            // check below.
            int count = buf.readUnsignedByte();
            if (count > MAX_FIELDS) {
                // Too many to trust: keep nothing and mark the report invalid.
                tooManyFields = true;
                // The pairs that follow are left unread and the map stays empty. isValid then
                // fails through tooManyFields.
                return;
            }
            for (int i = 0; i < count; i++) {
                String name = ByteBufUtils.readUTF8String(buf);
                String value = ByteBufUtils.readUTF8String(buf);
                // A name repeated on the wire keeps its last value, so the map can end up smaller
                // than the count.
                fields.put(name, value);
            }
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, step);
        ByteBufUtils.writeUTF8String(buf, result);
        ByteBufUtils.writeUTF8String(buf, reason);
        ByteBufUtils.writeUTF8String(buf, screen);
        ByteBufUtils.writeUTF8String(buf, showing);
        ByteBufUtils.writeUTF8String(buf, token);
        buf.writeLong(requestTick);
        if (!fields.isEmpty()) {
            // One byte only. The reader reads it back unsigned and rejects more than MAX_FIELDS.
            buf.writeByte(fields.size());
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                ByteBufUtils.writeUTF8String(buf, entry.getKey());
                ByteBufUtils.writeUTF8String(buf, entry.getValue());
            }
        }
    }

    public static final class Handler implements IMessageHandler<ClientActionReport, IMessage> {
        @Override
        public IMessage onMessage(ClientActionReport message, MessageContext ctx) {
            EntityPlayerMP sent = ctx.getServerHandler().field_147369_b;
            UUID player = sent == null ? null : sent.func_110124_au();
            MinecraftServer server = sent == null ? null : sent.func_184102_h();
            // A report with no server or failing validation is dropped without a reply.
            if (server == null || !message.isValid()) {
                return null;
            }
            // Handled on the server thread, where the player is resolved
            // again by uuid: one who disconnected meanwhile gets nothing.
            server.func_152344_a(new Runnable() {
                @Override
                public void run() {
                    EntityPlayerMP current = server.func_184103_al().func_177451_a(player);
                    if (current != null) {
                        ClientCapabilities.report(current, message);
                    }
                }
            });
            // Null means no reply message is sent back.
            return null;
        }
    }

    /**
     * Names that only servers at 1.10.0 or later accept. fieldsFor strips them for older servers.
     */
    static final List<String> FIELDS_FROM_1_10_0 = Collections.unmodifiableList(Arrays.asList(
            "alive",
            "health"));

    /**
     * Names that only servers at 1.11.0 or later accept. They are stripped for older servers in
     * the same way.
     */
    static final List<String> FIELDS_FROM_1_11_0 = Collections.unmodifiableList(Arrays.asList(
            "fallback",
            "placed",
            "tooltip",
            "picture",
            "restored",
            "parked",
            "chars",
            "key",
            "times",
            "typed",
            "fieldText",
            "modid",
            "closedContainer"));

    /** Every field name a valid report may carry. */
    static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(fieldNames());

    private static Set<String> fieldNames() {
        // These are only looked up, so a HashSet is used. The result is wrapped unmodifiable where
        // it is stored.
        Set<String> known = new HashSet<>(Arrays.asList(
                "slot",
                "target", "targetX", "targetY", "targetZ", "face", "targetBlock",
                "entityId", "entityType", "entityUuid",
                "held", "heldCount",
                "logout", "awayMs",
                "focus",
                "input", "ticks", "heldTicks", "released", "all",
                "delay",
                "screenshot",
                "item", "count",
                "advanced",
                "keys", "keysSeen", "lines",
                "closed", "showTicks", "leave", "leaveWaitMs",
                "binding", "keyCode", "modifier", "context", "route",
                "pressedTick", "releasedTick", "taken", "wasHeld",
                "listed", "truncated", "detail",
                "startYaw", "startPitch",
                "endYaw", "endPitch", "over",
                "turnTicks", "aimX", "aimY", "aimZ", "view", "viewWas",
                "emulated", "windowChanged", "countedOn", "container",
                "buttons", "slots",
                "button", "label",
                "x", "y",
                "mouse", "cursor", "cursorCount",
                "notches"));
        known.addAll(FIELDS_FROM_1_10_0);
        known.addAll(FIELDS_FROM_1_11_0);
        // Numbered names line1 through line20. line21 or line0 makes a report invalid.
        for (int i = 1; i <= 20; i++) {
            known.add("line" + i);
        }
        return known;
    }
}
