/*
 * Owns the mod's one SimpleNetworkWrapper channel and the receiver slots its message handlers
 * deliver to. register binds fourteen message types to ids 0 to 13 and to the side that handles
 * each one, and it must run before the send methods that go through the channel. The rest of the
 * mod installs receivers through the setters, and handlers read them through the package-private
 * getters. On the server, whether a client can read a message is judged two ways: canReceive and
 * clientSpeaksActions use the mod list from the Forge login handshake, while the newer send
 * methods compare the version from the client's hello and send nothing when it is too old.
 */
package com.veldemex.agenttesttoolkit.net;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.handshake.NetworkDispatcher;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

public final class ToolkitChannel {
    public static final String NAME = "agenttesttoolkit";
    static final String MOD_ID = "agenttesttoolkit";

    /**
     * Null until register runs; sendToServer skips sending while it is null, and the send methods
     * to a player expect it to be set.
     */
    private static volatile SimpleNetworkWrapper channel;
    /**
     * Each receiver slot is volatile so a receiver set on one thread is seen by a handler reading
     * it on another; the handlers shown here drop their message while the slot is null.
     */
    private static volatile ReportReceiver reportReceiver;
    private static volatile NoticeReceiver noticeReceiver;
    private static volatile ClientReceiver clientReceiver;
    private static volatile ActionReceiver actionReceiver;
    private static volatile PlayerActionReceiver playerActionReceiver;
    private static volatile InputReceiver inputReceiver;
    private static volatile ScreenReceiver screenReceiver;
    private static volatile PanelReceiver panelReceiver;
    private static volatile LogWatchReceiver logWatchReceiver;
    private static volatile LogWatchReportReceiver logWatchReportReceiver;

    private ToolkitChannel() {
    }

    /**
     * The ids and sides must match on both ends of the connection: each number names a message on
     * the wire, Side.CLIENT marks a message sent by the server and handled by the client, and
     * Side.SERVER marks the reverse.
     */
    public static void register() {
        SimpleNetworkWrapper wrapper = NetworkRegistry.INSTANCE.newSimpleChannel(NAME);
        wrapper.registerMessage(new ScreenshotRequest.Handler(), ScreenshotRequest.class, 0, Side.CLIENT);
        wrapper.registerMessage(new ClientActionRequest.Handler(), ClientActionRequest.class, 1, Side.CLIENT);
        wrapper.registerMessage(new ClientHello.Handler(), ClientHello.class, 2, Side.SERVER);
        wrapper.registerMessage(new ClientActionReport.Handler(), ClientActionReport.class, 3, Side.SERVER);
        wrapper.registerMessage(new ServerHello.Handler(), ServerHello.class, 4, Side.CLIENT);
        wrapper.registerMessage(new LocalJoinProof.Handler(), LocalJoinProof.class, 5, Side.SERVER);
        wrapper.registerMessage(new PlayerActionRequest.Handler(), PlayerActionRequest.class, 6, Side.CLIENT);
        wrapper.registerMessage(new PromptPanelMessage.Handler(), PromptPanelMessage.class, 7, Side.CLIENT);
        wrapper.registerMessage(new InputRequest.Handler(), InputRequest.class, 8, Side.CLIENT);
        wrapper.registerMessage(new ScreenRequest.Handler(), ScreenRequest.class, 9, Side.CLIENT);
        wrapper.registerMessage(new ScreenshotReport.Handler(), ScreenshotReport.class, 10, Side.SERVER);
        wrapper.registerMessage(new ToolkitNotice.Handler(), ToolkitNotice.class, 11, Side.CLIENT);
        wrapper.registerMessage(new LogWatchRequest.Handler(), LogWatchRequest.class, 12, Side.CLIENT);
        wrapper.registerMessage(new LogWatchReport.Handler(), LogWatchReport.class, 13, Side.SERVER);
        // The wrapper is published only after every message is registered, so a reader of channel
        // never gets one that is partly set up.
        channel = wrapper;
    }

    public static void setReportReceiver(ReportReceiver reportReceiver) {
        ToolkitChannel.reportReceiver = reportReceiver;
    }

    static ReportReceiver reportReceiver() {
        return reportReceiver;
    }

    public static void setNoticeReceiver(NoticeReceiver noticeReceiver) {
        ToolkitChannel.noticeReceiver = noticeReceiver;
    }

    static NoticeReceiver noticeReceiver() {
        return noticeReceiver;
    }

    public static void setLogWatchReceiver(LogWatchReceiver logWatchReceiver) {
        ToolkitChannel.logWatchReceiver = logWatchReceiver;
    }

    static LogWatchReceiver logWatchReceiver() {
        return logWatchReceiver;
    }

    public static void setLogWatchReportReceiver(LogWatchReportReceiver logWatchReportReceiver) {
        ToolkitChannel.logWatchReportReceiver = logWatchReportReceiver;
    }

    static LogWatchReportReceiver logWatchReportReceiver() {
        return logWatchReportReceiver;
    }

    public static void setPlayerActionReceiver(PlayerActionReceiver playerActionReceiver) {
        ToolkitChannel.playerActionReceiver = playerActionReceiver;
    }

    static PlayerActionReceiver playerActionReceiver() {
        return playerActionReceiver;
    }

    public static void setInputReceiver(InputReceiver inputReceiver) {
        ToolkitChannel.inputReceiver = inputReceiver;
    }

    static InputReceiver inputReceiver() {
        return inputReceiver;
    }

    public static void setScreenReceiver(ScreenReceiver screenReceiver) {
        ToolkitChannel.screenReceiver = screenReceiver;
    }

    static ScreenReceiver screenReceiver() {
        return screenReceiver;
    }

    public static void setPanelReceiver(PanelReceiver panelReceiver) {
        ToolkitChannel.panelReceiver = panelReceiver;
    }

    static PanelReceiver panelReceiver() {
        return panelReceiver;
    }

    public static void setClientReceiver(ClientReceiver clientReceiver) {
        ToolkitChannel.clientReceiver = clientReceiver;
    }

    static ClientReceiver clientReceiver() {
        return clientReceiver;
    }

    public static void setActionReceiver(ActionReceiver actionReceiver) {
        ToolkitChannel.actionReceiver = actionReceiver;
    }

    static ActionReceiver actionReceiver() {
        return actionReceiver;
    }

    /**
     * True for a local channel, or for a remote client whose login mod list names the toolkit at
     * any version; fake players and players without a live connection get false.
     */
    public static boolean canReceive(EntityPlayerMP player) {
        if (!hasRealConnection(player)) {
            return false;
        }

        // The Forge dispatcher for this connection holds the mod list the client sent at login; it
        // may be absent, and then only the local-channel flag can make this true.
        NetworkManager manager = player.field_71135_a.func_147362_b();
        NetworkDispatcher dispatcher = NetworkDispatcher.get(manager);
        return hasToolkit(dispatcher == null ? null : dispatcher.getModList(), manager.func_150731_c());
    }

    // The oldest release whose client reads actions.
    static final int[] FIRST_ACTIONS_VERSION = {1, 4, 0};

    /*
     * Whether the connected client runs a release that reads actions, judged
     * from the mod list it reported at login.
     */
    public static boolean clientSpeaksActions(EntityPlayerMP player) {
        // Uses the same connection checks as canReceive, but a remote client must also list the
        // toolkit at FIRST_ACTIONS_VERSION or above: a client listing "1.3.9" gets false, and
        // "1.4.0-rc" gets true.
        if (!hasRealConnection(player)) {
            return false;
        }
        NetworkManager manager = player.field_71135_a.func_147362_b();
        NetworkDispatcher dispatcher = NetworkDispatcher.get(manager);
        return speaksActions(dispatcher == null ? null : dispatcher.getModList(), manager.func_150731_c());
    }

    /*
     * A local channel always counts; a remote client must list the toolkit at
     * a version of at least FIRST_ACTIONS_VERSION.
     */
    static boolean speaksActions(Map<String, String> clientMods, boolean localChannel) {
        if (localChannel) {
            return true;
        }
        // The mod list maps mod ids to version strings, so a client without the toolkit reads as
        // null and gets false.
        String self = clientMods == null ? null : clientMods.get(MOD_ID);
        return self != null && atLeast(self, FIRST_ACTIONS_VERSION);
    }

    public static final int[] VERSION_1_5_0 = {1, 5, 0};

    public static final int[] VERSION_1_7_0 = {1, 7, 0};

    public static final int[] VERSION_1_8_0 = {1, 8, 0};

    // The oldest client that reads input, screen and panel messages.
    public static final int[] VERSION_1_9_0 = {1, 9, 0};

    // The oldest client that reads notices.
    public static final int[] VERSION_1_10_0 = {1, 10, 0};

    // The oldest client that reads log watch requests.
    public static final int[] VERSION_1_11_0 = {1, 11, 0};

    /*
     * Whether a client's hello was sent at or above a given release. A hello
     * that is not there reads as no.
     */
    public static boolean saidAtLeast(String clientVersion, int[] minimum) {
        // The null check comes first because atLeast splits the string, and a missing hello
        // version fails every gate built on this.
        return clientVersion != null && atLeast(clientVersion, minimum);
    }

    // Renders a release number as dotted parts, e.g. {1, 9, 0} as "1.9.0".
    public static String versionText(int[] version) {
        // An empty array gives an empty string, and {1, 10, 0} gives "1.10.0", with a dot added
        // before every part but the first.
        StringBuilder out = new StringBuilder();
        for (int part : version) {
            out.append(out.length() == 0 ? "" : ".").append(part);
        }
        return out.toString();
    }

    /*
     * A release is at least another when its leading numbers compare at least
     * as high; missing parts count as zero and anything past the minimum's
     * length is ignored, so a prerelease of 1.4.0 counts as 1.4.0. A part that
     * is not a number is answered with "no" rather than with a guess.
     */
    public static boolean atLeast(String version, int[] minimum) {
        // Splitting on dots and hyphens puts any suffix after the numbers. "1.10.0" against {1, 9,
        // 0}: 1 is equal, then 10 is above 9, so true. "1.4" against {1, 4, 0} reads its missing
        // third part as 0 and returns true. "1.x" returns false at the second part.
        String[] parts = version.split("[.-]");
        for (int i = 0; i < minimum.length; i++) {
            int part;
            try {
                part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            } catch (NumberFormatException notNumeric) {
                return false;
            }
            // The first differing part decides; parts that stay equal through the whole minimum
            // fall out of the loop as true.
            if (part != minimum[i]) {
                return part > minimum[i];
            }
        }
        return true;
    }

    /**
     * Rejects null players, fake players and any player whose connection, network manager or netty
     * channel is missing, so callers can follow that chain without null checks.
     */
    private static boolean hasRealConnection(EntityPlayerMP player) {
        return player != null && !(player instanceof FakePlayer) && player.field_71135_a != null
                && player.field_71135_a.func_147362_b() != null
                && player.field_71135_a.func_147362_b().channel() != null;
    }

    /**
     * Only the presence of the toolkit in the list counts here, not its version.
     */
    static boolean hasToolkit(Map<String, String> clientMods, boolean localChannel) {
        // A local channel always has the toolkit on the other end.
        return localChannel || clientMods != null && clientMods.containsKey(MOD_ID);
    }

    public static void send(ScreenshotRequest request, EntityPlayerMP player) {
        channel.sendTo(request, player);
    }

    public static void send(ClientActionRequest request, EntityPlayerMP player) {
        request.keepForwardedByFor(ClientCapabilities.helloVersion(player));
        channel.sendTo(request, player);
    }

    public static void send(PlayerActionRequest request, EntityPlayerMP player) {
        request.keepForwardedByFor(ClientCapabilities.helloVersion(player));
        channel.sendTo(request, player);
    }

    // Returns false, sending nothing, when the client is too old to read the message.
    public static boolean send(InputRequest request, EntityPlayerMP player) {
        // The request receives the hello version even when sendTo19 then sends nothing.
        request.keepForwardedByFor(ClientCapabilities.helloVersion(player));
        return sendTo19(request, player);
    }

    public static boolean send(ScreenRequest request, EntityPlayerMP player) {
        request.keepForwardedByFor(ClientCapabilities.helloVersion(player));
        return sendTo19(request, player);
    }

    public static boolean send(PromptPanelMessage message, EntityPlayerMP player) {
        return sendTo19(message, player);
    }

    /**
     * Gates on 1.9.0 from the hello: "1.9.0" and "1.10.2" are sent, "1.8.5" and a missing hello
     * are not, and the caller learns which from the return value.
     */
    private static boolean sendTo19(IMessage message, EntityPlayerMP player) {
        if (!readsNewMessages(ClientCapabilities.helloVersion(player))) {
            return false;
        }
        channel.sendTo(message, player);
        return true;
    }

    public static boolean readsNewMessages(String clientVersion) {
        return saidAtLeast(clientVersion, VERSION_1_9_0);
    }

    // Returns false, sending nothing, when the client is too old to read notices.
    public static boolean send(ToolkitNotice notice, EntityPlayerMP player) {
        // Follows the sendTo19 pattern but is gated on 1.10.0, so a 1.9.x client gets input and
        // screen messages but no notices.
        if (!readsNoticesAndSendsReports(ClientCapabilities.helloVersion(player))) {
            return false;
        }
        channel.sendTo(notice, player);
        return true;
    }

    public static boolean readsNoticesAndSendsReports(String clientVersion) {
        return saidAtLeast(clientVersion, VERSION_1_10_0);
    }

    public static boolean send(LogWatchRequest request, EntityPlayerMP player) {
        // Log watch requests need a hello of 1.11.0 or above; unlike the input and screen
        // requests, nothing is handed to the request before the check.
        if (!saidAtLeast(ClientCapabilities.helloVersion(player), VERSION_1_11_0)) {
            return false;
        }
        channel.sendTo(request, player);
        return true;
    }

    public static void send(ServerHello hello, EntityPlayerMP player) {
        // The hello itself is sent without any version check.
        channel.sendTo(hello, player);
    }

    /**
     * For messages the client sends to the server; before register runs, the message is dropped
     * without error.
     */
    public static void sendToServer(IMessage message) {
        SimpleNetworkWrapper wrapper = channel;
        if (wrapper != null) {
            wrapper.sendToServer(message);
        }
    }

    /**
     * Installed through the setters above, one slot for each interface.
     */
    public interface PlayerActionReceiver {
        void receive(PlayerActionRequest request);
    }

    public interface InputReceiver {
        void receive(InputRequest request);
    }

    public interface ScreenReceiver {
        void receive(ScreenRequest request);
    }

    public interface PanelReceiver {
        void receive(PromptPanelMessage message);
    }

    public interface ClientReceiver {
        void receive(ScreenshotRequest request);
    }

    public interface ReportReceiver {
        /**
         * Receivers for server-side reports also get the player whose connection sent the report.
         */
        void receive(EntityPlayerMP player, ScreenshotReport report);
    }

    public interface LogWatchReportReceiver {
        void receive(EntityPlayerMP player, LogWatchReport report);
    }

    public interface NoticeReceiver {
        void receive(ToolkitNotice notice);
    }

    public interface LogWatchReceiver {
        void receive(LogWatchRequest request);
    }

    /**
     * Serves two messages: client action requests, and the server version from ServerHello's
     * handler.
     */
    public interface ActionReceiver {
        void receive(ClientActionRequest request);

        void serverHello(String version);
    }
}
