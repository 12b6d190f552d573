package com.veldemex.agenttesttoolkit.net;

import com.veldemex.agenttesttoolkit.inbox.HideSet;

import io.netty.buffer.ByteBuf;

import java.util.regex.Pattern;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * A request from the server for the client to take one screenshot after a delay, optionally hiding
 * parts of the view. The client handles it.
 */
public final class ScreenshotRequest implements IMessage {

    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    public static final int MAX_DELAY_TICKS = 600;

    /*
     * What to hide for this shot. An empty value takes a basic screenshot;
     * otherwise it is a set in the canonical form HideSet produces. It rides a
     * trailing optional field, so a request without one arrives as an empty
     * value and means a basic shot.
     */
    public static final String HIDE_NONE = "";

    /**
     * A valid label has no dots or slashes, so fileName() yields a bare name with no path in it.
     */
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9_-]{1,48}");

    private String label;
    private int delayTicks;
    private long requestTick;
    private String hide = HIDE_NONE;

    public ScreenshotRequest() { }

    public ScreenshotRequest(String label, int delayTicks, long requestTick) {
        this(label, delayTicks, requestTick, HIDE_NONE);
    }

    public ScreenshotRequest(String label, int delayTicks, long requestTick, String hide) {
        this.label = label;
        this.delayTicks = delayTicks;
        this.requestTick = requestTick;
        // A null hide becomes a basic shot. When no canonical form comes back, the value is kept
        // as given and isValid judges it.
        String canonical = HideSet.canonical(hide == null ? HIDE_NONE : hide);
        this.hide = canonical != null ? canonical : hide;
    }

    public static boolean isValidLabel(String label) {
        return label != null && LABEL.matcher(label).matches();
    }

    public static boolean isValidDelay(int delayTicks) {
        return delayTicks >= 0 && delayTicks <= MAX_DELAY_TICKS;
    }

    public boolean isValid() {
        return isValidLabel(label) && isValidDelay(delayTicks) && HideSet.isValid(hide);
    }

    // The label followed by the request tick, as a PNG file name.
    public String fileName() {
        // For example, label "base" at tick 1200 gives "base-1200.png".
        return label + "-" + requestTick + ".png";
    }

    public String getLabel() {
        return label;
    }

    public int getDelayTicks() {
        return delayTicks;
    }

    public long getRequestTick() {
        return requestTick;
    }

    public String getHide() {
        return hide;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        label = ByteBufUtils.readUTF8String(buf);
        // Fields are read in the order toBytes writes them; changing one side means changing both.
        delayTicks = buf.readInt();
        requestTick = buf.readLong();
        // The hide set is optional; a message that ends here asks for a basic shot.
        hide = buf.isReadable() ? ByteBufUtils.readUTF8String(buf) : HIDE_NONE;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, label);
        buf.writeInt(delayTicks);
        buf.writeLong(requestTick);
        // A basic shot leaves the optional hide field out entirely.
        if (!HIDE_NONE.equals(hide)) {
            ByteBufUtils.writeUTF8String(buf, hide);
        }
    }

    public static final class Handler implements IMessageHandler<ScreenshotRequest, IMessage> {
        @Override
        public IMessage onMessage(ScreenshotRequest message, MessageContext ctx) {
            ToolkitChannel.ClientReceiver receiver = ToolkitChannel.clientReceiver();

            // An invalid request, or one that arrives before a receiver is set, is dropped without
            // reply. Returning null sends nothing back.
            if (receiver != null && message.isValid()) {
                receiver.receive(message);
            }

            return null;
        }
    }
}
