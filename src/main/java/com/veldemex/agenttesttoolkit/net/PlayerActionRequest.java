/*
 * Describes one player action carried over the network: step, slot, argument, tick count, optional
 * delay and screenshot settings, a token and the request tick. isValid combines the
 * PlayerActionOptions checks for the action and its options with the token check, a tooltip-only
 * screenshot timing check, the hide-set rule and the forwarder check. The wire form has a fixed
 * head and two optional trailing fields, the screenshot hide string and the forwarder. fromBytes
 * reads the hide string only when bytes remain and leaves the forwarder to ForwardedBy.read. The
 * handler passes valid requests to ToolkitChannel's player-action receiver.
 */
package com.veldemex.agenttesttoolkit.net;

import com.veldemex.agenttesttoolkit.inbox.HideSet;
import com.veldemex.agenttesttoolkit.inbox.PlayerActionOptions;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 玩家动作请求。step 为 select、use、attack、hold、drop、inventory 或 tooltip，
 * 可附带延迟与截图选项。
 */
public final class PlayerActionRequest implements IMessage {

    private String step;
    private int slot;
    private String argument;
    private int ticks;
    private int delay;
    private String screenshot;
    private int screenshotDelay;
    /**
     * Starts empty so a request built without hide options still has a value that toBytes and
     * isValid can call isEmpty on.
     */
    private String screenshotHide = "";
    private String token;
    private long requestTick;
    /** 转发此请求的玩家名，空为未转发。 */
    private String forwardedBy = "";

    public PlayerActionRequest() {}

    /**
     * Copies the core fields through the package-private constructor. It then overwrites delay and
     * all three screenshot fields from the options, replacing the empty screenshot that
     * constructor sets.
     */
    public PlayerActionRequest(PlayerActionOptions action, String token, long requestTick) {
        this(action.getStep(), action.getSlot(), action.getArgument(), action.getTicks(), token, requestTick);
        this.delay = action.getDelay();
        this.screenshot = action.getScreenshot();
        this.screenshotDelay = action.getScreenshotDelay();
        this.screenshotHide = action.getScreenshotHide();
    }

    PlayerActionRequest(String step, int slot, String argument, int ticks, String token, long requestTick) {
        this.step = step;
        this.slot = slot;
        this.argument = argument;
        this.ticks = ticks;
        this.token = token;
        this.requestTick = requestTick;
        // The screenshot starts empty, meaning no screenshot, so isValid can call isEmpty on it
        // even before withOptions is called.
        this.screenshot = "";
    }

    /** 补上延迟与截图选项。 */
    PlayerActionRequest withOptions(int delay, String screenshot, int screenshotDelay) {
        this.delay = delay;
        this.screenshot = screenshot;
        this.screenshotDelay = screenshotDelay;
        return this;
    }

    public boolean isValid() {
        if (!PlayerActionOptions.isValid(step, slot, argument, ticks)
                || !ClientActionRequest.isValidToken(token)
                || !PlayerActionOptions.isValidOptions(delay, screenshot, screenshotDelay)) {
            return false;
        }
        // For a tooltip step, the screenshot timing must also fit the tooltip's ticks as judged by
        // PlayerActionOptions.screenshotFitsTooltip; other steps skip that check.
        return (!isTooltip() || PlayerActionOptions.screenshotFitsTooltip(ticks, screenshot, screenshotDelay))
                // 隐藏选项只在截图时有意义。
                && (screenshotHide.isEmpty() || (!screenshot.isEmpty() && HideSet.isValid(screenshotHide)))
                && ForwardedBy.isValid(forwardedBy);
    }

    /** 标上转发者。 */
    public PlayerActionRequest withForwardedBy(String name) {
        this.forwardedBy = name == null ? "" : name;
        return this;
    }

    public String getForwardedBy() {
        return forwardedBy;
    }

    /** 按对端连接确立的版本决定线上形态（见 {@link ForwardedBy#forTarget}）。 */
    void keepForwardedByFor(String helloVersion) {
        this.forwardedBy = ForwardedBy.forTarget(forwardedBy, helloVersion);
    }

    public int getDelay() {
        return delay;
    }

    /** 截图文件名，空=不截图。 */
    public String getScreenshot() {
        return screenshot;
    }

    public int getScreenshotDelay() {
        return screenshotDelay;
    }

    /** 为空即不隐藏；否则须为 {@link HideSet} 认可的集合。 */
    public String getScreenshotHide() {
        return screenshotHide;
    }

    /** 挂上截图隐藏选项。 */
    PlayerActionRequest withScreenshotHide(String hide) {
        this.screenshotHide = hide;
        return this;
    }

    public String getStep() {
        return step;
    }

    public boolean isSelect() {
        // These predicates compare a fixed literal against step or argument, so each returns false
        // for a null field rather than throwing.
        return "select".equals(step);
    }

    public boolean isUse() {
        return "use".equals(step);
    }

    public boolean isAttack() {
        return "attack".equals(step);
    }

    public boolean isHold() {
        return "hold".equals(step);
    }

    public boolean holdsUse() {
        return "use".equals(argument);
    }

    public boolean isDrop() {
        return "drop".equals(step);
    }

    /** argument 是 all 即丢整叠。 */
    public boolean dropsAll() {
        return "all".equals(argument);
    }

    public boolean isInventory() {
        return "inventory".equals(step);
    }

    public boolean isTooltip() {
        return "tooltip".equals(step);
    }

    /** 仅 tooltip 步可能为真。 */
    public boolean isAdvanced() {
        return isTooltip() && PlayerActionOptions.advancedOf(argument);
    }

    /** 非 tooltip 步为空。 */
    public String modifierKeys() {
        return isTooltip() ? PlayerActionOptions.modifierKeysOf(argument) : "";
    }

    public int getSlot() {
        return slot;
    }

    public String getArgument() {
        return argument;
    }

    public int getTicks() {
        return ticks;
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
        slot = buf.readInt();
        argument = ByteBufUtils.readUTF8String(buf);
        ticks = buf.readInt();
        delay = buf.readInt();
        screenshot = ByteBufUtils.readUTF8String(buf);
        screenshotDelay = buf.readInt();
        token = ByteBufUtils.readUTF8String(buf);
        requestTick = buf.readLong();
        // A message that ends right after requestTick has no hide string, and that reads as empty
        // instead of reading past the end.
        screenshotHide = buf.isReadable() ? ByteBufUtils.readUTF8String(buf) : "";
        forwardedBy = ForwardedBy.read(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, step);
        buf.writeInt(slot);
        ByteBufUtils.writeUTF8String(buf, argument);
        buf.writeInt(ticks);
        buf.writeInt(delay);
        ByteBufUtils.writeUTF8String(buf, screenshot);
        buf.writeInt(screenshotDelay);
        ByteBufUtils.writeUTF8String(buf, token);
        buf.writeLong(requestTick);
        // For example, with an empty hide set and a forwarder, the message is the head, then an
        // empty string, then the forwarder bytes. Without that empty string, fromBytes would take
        // the forwarder bytes as the hide set.
        boolean forwarded = ForwardedBy.isWritten(forwardedBy);
        // 无隐藏选项且未转发时省略尾部字段。
        if (!screenshotHide.isEmpty() || forwarded) {
            // 转发者紧随隐藏选项之后，所以转发时隐藏选项也得写。
            ByteBufUtils.writeUTF8String(buf, screenshotHide);
        }
        if (forwarded) {
            ForwardedBy.write(buf, forwardedBy);
        }
    }

    public static final class Handler implements IMessageHandler<PlayerActionRequest, IMessage> {
        @Override
        public IMessage onMessage(PlayerActionRequest message, MessageContext ctx) {
            ToolkitChannel.PlayerActionReceiver receiver = ToolkitChannel.playerActionReceiver();
            // Invalid requests, and any request arriving while no receiver is registered, are
            // dropped with no reply.
            if (receiver != null && message.isValid()) {
                receiver.receive(message);
            }
            return null;
        }
    }
}
