package com.veldemex.agenttesttoolkit.net;

import com.veldemex.agenttesttoolkit.inbox.InputOptions;
import com.veldemex.agenttesttoolkit.inbox.PlayerActionOptions;
import com.veldemex.agenttesttoolkit.inbox.ScreenOptions;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Server-side record of what each client announced in its Hello and of the forwarded steps
 * still awaiting a client report. A report that settles a pending request is logged as a
 * {@code CLIENT_ACTION} record and then handed to the registered {@link ReportListener}s, each
 * isolated by its own try/catch. {@link LogoutListener} clears a player's entries on logout.
 */
public final class ClientCapabilities {

    private static final Map<UUID, Boolean> ALLOW = new ConcurrentHashMap<UUID, Boolean>();
    private static final Map<UUID, String> VERSION = new ConcurrentHashMap<UUID, String>();
    /**
     * Holds at most one pending request per player that is neither a reconnect nor a token-step
     * action.
     */
    private static final Map<UUID, Outstanding> OUTSTANDING =
            new ConcurrentHashMap<UUID, Outstanding>();
    /**
     * A player's forwarded token-step actions awaiting an answer, keyed by {@link #answerKey},
     * oldest first.
     */
    private static final Map<UUID, LinkedHashMap<String, Outstanding>> ACTIONS =
            new ConcurrentHashMap<UUID, LinkedHashMap<String, Outstanding>>();
    /** Most forwarded actions kept awaiting an answer per player; beyond it the oldest is
     *  dropped. */
    static final int MAX_OUTSTANDING_ACTIONS = 16;
    /**
     * Pending reconnect requests, kept apart from {@link #OUTSTANDING} because a reconnect spans
     * a logout and a new login. Set in {@link #expect}; cleared when the reconnect settles.
     */
    private static final Map<UUID, Outstanding> RECONNECTS =
            new ConcurrentHashMap<UUID, Outstanding>();
    /** Players asked to reconnect who have not logged out since. */
    private static final Set<UUID> LEAVING =
            Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    /** When each player was last asked to reconnect; cleared when the reconnect settles and
     *  kept across logout. */
    private static final Map<UUID, Long> RECONNECT_ASKED =
            new ConcurrentHashMap<UUID, Long>();
    /** When a player with a pending reconnect logged back in. */
    private static final Map<UUID, Long> RECONNECT_RETURNED =
            new ConcurrentHashMap<UUID, Long>();
    /** What a forwarded {@code reconnect} expects its {@code done} report to match; kept across
     *  logout. */
    private static final Map<UUID, ReturnExpected> RETURNS =
            new ConcurrentHashMap<UUID, ReturnExpected>();
    /** Each player's connection serial, assigned at {@code hello}. */
    private static final Map<UUID, Integer> CONNECTION =
            new ConcurrentHashMap<UUID, Integer>();
    /**
     * Shared by all players: the first Hello on the server gets 1, and the next from any player
     * gets 2.
     */
    private static final AtomicInteger CONNECTIONS = new AtomicInteger();

    /**
     * What a forwarded {@code reconnect} expects back: the token its answer must carry, the
     * request id, whether a logout was asked, and when the request was sent.
     */
    static final class ReturnExpected {
        /**
         * Must be non-empty for any done report to count as the return.
         */
        final String token;
        final String requestId;
        final boolean logout;
        final long askedAtMillis;

        ReturnExpected(String token, String requestId, boolean logout, long askedAtMillis) {
            this.token = token;
            this.requestId = requestId;
            this.logout = logout;
            this.askedAtMillis = askedAtMillis;
        }
    }

    /** A forwarded request awaiting its report. */
    static final class Outstanding {
        final String key;
        /** The relaying session's name, {@code ""} when none. */
        final String forwardedBy;
        /** The step, kept only for entries registered through {@link #expect}. */
        final String step;
        /** When the entry was registered; 0 for token-step actions. */
        final long askedAtMillis;

        /**
         * Token-step actions keep no step and no time.
         */
        Outstanding(String key, String forwardedBy) {
            this(key, forwardedBy, null, 0);
        }

        Outstanding(String key, String forwardedBy, String step, long askedAtMillis) {
            this.key = key;
            // Null is stored as "" so the report record never logs null for forwardedBy.
            this.forwardedBy = forwardedBy == null ? "" : forwardedBy;
            this.step = step;
            this.askedAtMillis = askedAtMillis;
        }
    }

    /** How long a forwarded respawn/close counts as pending in {@link #isStepPending}. */
    static final long PENDING_STEP_MILLIS = 10_000L;
    /** How long after a logged-in return {@link #isBusy} may still report the player busy. */
    static final long RETURN_REPORT_GRACE_MILLIS = 10_000L;

    /**
     * A copy-on-write list lets report iterate while listeners are being added.
     */
    private static final List<ReportListener> LISTENERS =
            new CopyOnWriteArrayList<ReportListener>();

    private ClientCapabilities() { }

    /** Adds a listener called for every settled client report, after it is logged. Listeners
     *  run in registration order. */
    public static void addReportListener(ReportListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    /** The version from the player's Hello, or {@code null} if no Hello arrived. */
    public static String helloVersion(EntityPlayerMP player) {
        return player == null ? null : VERSION.get(player.func_110124_au());
    }

    /** The {@code allowActions} flag from the player's Hello, or {@code null} if no Hello
     *  arrived. */
    public static Boolean allowsActions(EntityPlayerMP player) {
        return player == null ? null : ALLOW.get(player.func_110124_au());
    }

    /** Registers a forwarded {@code reconnect} and the return its {@code done} report must
     *  match. */
    public static void expectReconnect(EntityPlayerMP player, long requestTick, String token,
                                       String requestId, boolean logout, String forwardedBy) {
        // Unlike the lookups above, this does not accept a null player.
        expect(player.func_110124_au(), "reconnect", requestTick, forwardedBy);
        // Registered after expect; a repeated reconnect replaces the earlier expected return.
        RETURNS.put(player.func_110124_au(), new ReturnExpected(token, requestId, logout,
                System.currentTimeMillis()));
    }

    /** Registers a forwarded step as awaiting its report. */
    public static void expect(EntityPlayerMP player, String step, long requestTick,
                              String forwardedBy) {
        expect(player.func_110124_au(), step, requestTick, forwardedBy);
    }

    /** Registers a forwarded token-step action, tracked per token so overlapping actions are
     *  never collapsed. */
    public static void expectAction(EntityPlayerMP player, String step, long requestTick,
                                    String token, String forwardedBy) {
        expectAction(player.func_110124_au(), step, requestTick, token, forwardedBy);
    }

    static void expectAction(UUID player, String step, long requestTick, String token) {
        expectAction(player, step, requestTick, token, "");
    }

    static void expectAction(UUID player, String step, long requestTick, String token,
            String forwardedBy) {
        LinkedHashMap<String, Outstanding> actions = ACTIONS.get(player);
        if (actions == null) {
            actions = new LinkedHashMap<String, Outstanding>();
            ACTIONS.put(player, actions);
        }
        String key = answerKey(step, requestTick, token);
        // Putting an existing key again replaces its entry but keeps its old place in the
        // insertion order, so a repeated registration is still evicted as the oldest.
        actions.put(key, new Outstanding(key, forwardedBy));
        // An answer can be lost: never let unanswered entries pile up — the oldest goes first,
        // the new one always stays.
        while (actions.size() > MAX_OUTSTANDING_ACTIONS) {
            // With 16 entries held, a 17th registration removes the first-inserted key and leaves
            // 16.
            actions.remove(actions.keySet().iterator().next());
        }
    }

    static void expect(UUID player, String step, long requestTick) {
        expect(player, step, requestTick, "");
    }

    static void expect(UUID player, String step, long requestTick, String forwardedBy) {
        // Stamped with the current time, which isStepPending measures its window from.
        Outstanding entry = new Outstanding(answerKey(step, requestTick, ""), forwardedBy,
                step, System.currentTimeMillis());
        if ("reconnect".equals(step)) {
            // A repeated reconnect replaces the pending one and restarts the busy window from now.
            RECONNECTS.put(player, entry);
            RECONNECT_ASKED.put(player, System.currentTimeMillis());
            // Marked as leaving until the player logs out or the reconnect settles.
            LEAVING.add(player);
        } else {
            // One such request per player: a newer one replaces it, and a report answering the
            // older one is then refused in settle.
            OUTSTANDING.put(player, entry);
        }
    }

    /** The key a report must match: a token step answers under step, tick and token, any other
     *  step under step and tick only. */
    public static String answerKey(String step, long requestTick, String token) {
        // For tick 120 and token a1, a token step gives "<step>@120#a1" and a null token gives
        // "<step>@120#". Other steps give "<step>@120" and ignore the token.
        return isTokenStep(step) ? key(step, requestTick) + "#"
                + (token == null ? "" : token) : key(step, requestTick);
    }

    /** Whether a {@code respawn} or {@code close} forwarded to the player is still unanswered
     *  and no older than {@link #PENDING_STEP_MILLIS}. Any other step is never pending. */
    public static boolean isStepPending(EntityPlayerMP player, String step) {
        return player != null && isStepPending(player.func_110124_au(), step, System.currentTimeMillis());
    }

    static boolean isStepPending(UUID player, String step, long nowMillis) {
        // Only respawn and close are tracked in time; every other step is reported as not pending.
        if (!"respawn".equals(step) && !"close".equals(step)) {
            return false;
        }
        Outstanding pending = OUTSTANDING.get(player);
        // The bound is inclusive: for a request asked at 0 ms, the step is pending at 10,000 ms
        // and not at 10,001 ms. An expired entry is not removed; it only stops counting.
        return pending != null && step.equals(pending.step)
                && nowMillis - pending.askedAtMillis <= PENDING_STEP_MILLIS;
    }

    /**
     * Whether the player was asked to reconnect within {@code windowMillis} and that reconnect is
     * still leaving or unsettled. A return that logged in more than
     * {@link #RETURN_REPORT_GRACE_MILLIS} ago no longer counts as busy.
     */
    public static boolean isBusy(EntityPlayerMP player, long windowMillis) {
        return player != null
                && isBusy(player.func_110124_au(), System.currentTimeMillis(), windowMillis);
    }

    static boolean isBusy(UUID player, long nowMillis, long windowMillis) {
        Long asked = RECONNECT_ASKED.get(player);
        // A request older than the caller's window is not busy, even while the reconnect is still
        // pending.
        if (asked == null || nowMillis - asked > windowMillis) {
            return false;
        }
        Long returned = RECONNECT_RETURNED.get(player);
        // The grace bound is inclusive; a player who logged back in more than 10,000 ms ago is not
        // busy even if no done report arrived.
        if (returned != null && nowMillis - returned > RETURN_REPORT_GRACE_MILLIS) {
            return false;
        }
        // Before logout the leaving mark keeps the player busy; logout clears that mark, and the
        // kept reconnect entry then keeps the player busy until it settles.
        return LEAVING.contains(player) || RECONNECTS.containsKey(player);
    }

    private static String key(String step, long requestTick) {
        return step + "@" + requestTick;
    }

    /** Whether the report answers a pending request (see {@link #settle}). */
    static boolean accept(UUID player, ClientActionReport report) {
        return settle(player, report) != null;
    }

    /**
     * Settles a report against the pending request it answers and returns that request, or null
     * for an unsolicited or stale report. A {@code started} report of a step that answers twice
     * leaves its entry in place; a reconnect {@code left} report keeps the reconnect pending.
     */
    static Outstanding settle(UUID player, ClientActionReport report) {
        String expected = answerKey(report.getStep(), report.getRequestTick(), report.getToken());
        if (isTokenStep(report.getStep())) {
            LinkedHashMap<String, Outstanding> actions = ACTIONS.get(player);
            // An empty token never settles, so an action registered with a null or empty token stays
            // until it is evicted or the player logs out.
            if (actions == null || report.getToken().isEmpty()) {
                return null;
            }
            boolean started = "started".equals(report.getResult());
            // A started report for a step that answers once is refused, and its entry stays in
            // place.
            if (started && !answersTwice(report.getStep())) {
                return null;
            }
            // A started report leaves the entry so the final result can still settle it; each
            // started report still returns the entry and so is logged and passed to listeners.
            return started ? actions.get(expected) : actions.remove(expected);
        }
        boolean reconnect = "reconnect".equals(report.getStep());
        Map<UUID, Outstanding> pending = reconnect ? RECONNECTS : OUTSTANDING;
        Outstanding request = pending.get(player);
        // Only a report for the currently pending request settles it; a late answer to an older
        // request must not touch the live one.
        if (request == null || !request.key.equals(expected)) {
            return null;
        }
        // A left result keeps the entry in either map but still returns it, so the report is
        // logged and passed to listeners.
        if (!"left".equals(report.getResult())) {
            pending.remove(player);
            // A reconnect that settles without `done` produced no return, so its expected return
            // is stale.
            if (reconnect && !"done".equals(report.getResult())) {
                // A done result keeps the expected return so that report can consume it in
                // recordReturn.
                RETURNS.remove(player);
            }
            // Clearing all reconnect tracking makes isBusy false at once.
            if (reconnect) {
                LEAVING.remove(player);
                RECONNECT_ASKED.remove(player);
                RECONNECT_RETURNED.remove(player);
            }
        }
        return request;
    }

    /** Whether @p step reports {@code started} before its final result. */
    static boolean answersTwice(String step) {
        // Only for these steps can a started report settle without removing the entry.
        return "hold".equals(step) || "key".equals(step) || "look".equals(step);
    }

    static boolean isTokenStep(String step) {
        // A token step is any step that one of the three option classes recognises; such steps are
        // tracked per token in ACTIONS.
        return PlayerActionOptions.isStep(step) || InputOptions.isStep(step)
                || ScreenOptions.isStep(step);
    }

    /**
     * Clears a player's leaving mark, login witness and pending non-reconnect request on logout.
     * A pending reconnect and its expected return are kept so the next login can answer them.
     */
    static void loggedOut(UUID player) {
        // The allowed-actions flag, the version and the token-step actions are cleared by the
        // logout listener. The pending reconnect, its asked time and its expected return are kept.
        LEAVING.remove(player);
        RECONNECT_RETURNED.remove(player);
        OUTSTANDING.remove(player);
    }

    /** Records when a player with a pending reconnect, who has already left, logs back in. */
    static void loggedIn(UUID player, long nowMillis) {
        // Logout clears the leaving mark, so only a login after that logout is recorded as a
        // return.
        if (RECONNECTS.containsKey(player) && !LEAVING.contains(player)) {
            RECONNECT_RETURNED.put(player, nowMillis);
        }
    }

    /** Whether the player's Hello version is at least @p minimum. */
    public static boolean saidHelloAtLeast(EntityPlayerMP player, int[] minimum) {
        String version = player == null ? null : VERSION.get(player.func_110124_au());
        return version != null && ToolkitChannel.atLeast(version, minimum);
    }

    /** Records a client's Hello under a new connection serial and logs it. */
    static void hello(EntityPlayerMP player, String version, boolean allowActions) {
        // The serial is assigned before the record is built so that addIdentity logs the new
        // connection rather than the previous one.
        connected(player.func_110124_au());
        VERSION.put(player.func_110124_au(), version);
        ALLOW.put(player.func_110124_au(), allowActions);
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.CLIENT_HELLO), player);
        SessionStamp.apply(record);
        ToolkitLog.write(helloRecord(record, player.func_70005_c_(), player.func_110124_au(), version,
                allowActions));
    }

    /** Fills the {@code CLIENT_HELLO} record's fields; a missing or empty version is logged as
     *  {@code none}. */
    static LogRecord helloRecord(LogRecord record, String name, UUID uuid, String version,
            boolean allowActions) {
        record.add("player", name);
        addIdentity(record, uuid);
        // A null or empty version is logged as none.
        record.add("clientVersion", version != null && !version.isEmpty() ? version : "none");
        record.add("allowActions", allowActions);
        return record;
    }

    /** Adds the player's UUID and, when a Hello assigned one, the connection serial. */
    public static void addIdentity(LogRecord record, EntityPlayerMP player) {
        addIdentity(record, player.func_110124_au());
    }

    static void addIdentity(LogRecord record, UUID uuid) {
        record.add("playerUuid", uuid.toString());
        Integer connection = CONNECTION.get(uuid);
        if (connection != null) {
            record.add("connection", connection);
        }
    }

    /** Gives the player a new connection serial, replacing any earlier one. */
    static void connected(UUID uuid) {
        // Each call, even for the same UUID, takes the next value from the shared counter.
        CONNECTION.put(uuid, CONNECTIONS.incrementAndGet());
    }

    /** Settles a client report and, if it answered a pending request, logs it, records a
     *  completed reconnect's return, and notifies the listeners. */
    static void report(EntityPlayerMP player, ClientActionReport report) {
        // An unsolicited or stale report returns here without a log record or any listener call.
        Outstanding request = settle(player.func_110124_au(), report);
        if (request == null) {
            return;
        }
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.CLIENT_ACTION), player);
        SessionStamp.apply(record);
        record.add("action", "reported");
        record.add("player", player.func_70005_c_());
        addIdentity(record, player);
        record.add("forwardedBy", request.forwardedBy);
        record.add("step", report.getStep());
        record.add("result", report.getResult());
        record.add("reason", report.getReason());
        record.add("screen", report.getScreen());
        record.add("showing", report.getShowing());
        record.add("requestTick", report.getRequestTick());
        // The reported fields are logged as they arrived.
        for (Map.Entry<String, String> field : report.getFields().entrySet()) {
            record.add(field.getKey(), field.getValue());
        }
        ToolkitLog.write(record);
        // The return is logged after the reported record and before the listeners run.
        if ("reconnect".equals(report.getStep()) && "done".equals(report.getResult())) {
            recordReturn(player, report);
        }
        // Listeners iterate over a snapshot of the list. Each failure is caught on its own so
        // later listeners still run, but only RuntimeException is caught.
        for (ReportListener listener : LISTENERS) {
            try {
                listener.onReport(player, report);
            } catch (RuntimeException e) {
                com.veldemex.agenttesttoolkit.logging.ToolkitLog.error(
                        "Client report listener failed", player.func_70005_c_() + ": " + e);
            }
        }
    }

    /** Logs a {@code returned} record for a completed reconnect when the report matches the
     *  expected return; the expected return is consumed either way. */
    static void recordReturn(EntityPlayerMP player, ClientActionReport report) {
        // When any link in this chain is null, the remote is logged as none.
        SocketAddress remote = player.field_71135_a != null
                && player.field_71135_a.func_147362_b() != null
                ? player.field_71135_a.func_147362_b().func_74430_c() : null;
        LogRecord fresh = RecordContext.stamp(LogRecord.of(EventType.CLIENT_ACTION), player);
        SessionStamp.apply(fresh);
        // The expected return is removed before it is matched, so a done report with the wrong
        // token also consumes it and no later report can log a return.
        LogRecord written = returnRecord(fresh, RETURNS.remove(player.func_110124_au()), report,
                player.func_70005_c_(), player.func_110124_au(),
                remote == null ? "none" : remote.toString(), CONNECTION.get(player.func_110124_au()),
                System.currentTimeMillis());
        if (written != null) {
            ToolkitLog.write(written);
        }
    }

    /** Fills the {@code returned} record, or returns null when the report does not answer
     *  {@code pending}. The client's {@code awayMs} is used when present, otherwise the time
     *  since the reconnect was forwarded. */
    static LogRecord returnRecord(LogRecord record, ReturnExpected pending, ClientActionReport report,
                                  String playerName, UUID uuid, String remote,
                                  Integer connection, long nowMillis) {
        // Null pending means no reconnect was registered or its return was already consumed.
        if (!isReturnOf(pending, report.getToken())) {
            return null;
        }
        record.add("action", "returned");
        record.add("player", playerName);
        record.add("uuid", uuid.toString());
        record.add("requestId", pending.requestId);
        String reportedAway = report.getFields().get("awayMs");
        // Without a client value, a reconnect asked at 1,000 ms and done at 4,500 ms logs "3500".
        // A client value is logged as the string it sent.
        record.add("awayMs", reportedAway != null ? reportedAway
                : String.valueOf(nowMillis - pending.askedAtMillis));
        record.add("logout", pending.logout);
        record.add("leave", report.getFields().get("leave"));
        record.add("leaveWaitMs", report.getFields().get("leaveWaitMs"));
        record.add("remote", remote);
        if (connection != null) {
            record.add("connection", connection);
        }
        record.add("requestTick", report.getRequestTick());
        return record;
    }

    /** Whether @p token matches the expected return's non-empty token. */
    static boolean isReturnOf(ReturnExpected pending, String token) {
        // An empty token never matches, so a reconnect registered without a token never logs a
        // return.
        return pending != null && pending.token != null && !pending.token.isEmpty()
                && pending.token.equals(token);
    }

    public static final class LogoutListener {
        @SubscribeEvent
        public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.player != null) {
                loggedIn(event.player.func_110124_au(), System.currentTimeMillis());
            }
            // Announce the server to a client that speaks the action protocol.
            if (event.player instanceof EntityPlayerMP
                    && ToolkitChannel.clientSpeaksActions((EntityPlayerMP) event.player)) {
                ToolkitChannel.send(new ServerHello("1.11.0"),
                        (EntityPlayerMP) event.player);
            }
        }

        @SubscribeEvent
        public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.player != null) {
                // The connection serial is not cleared here, so addIdentity still logs the last
                // serial after logout until a new Hello replaces it.
                ALLOW.remove(event.player.func_110124_au());
                VERSION.remove(event.player.func_110124_au());
                // Token-step actions are dropped on logout; answers to them that arrive after a
                // new login find no entry.
                ACTIONS.remove(event.player.func_110124_au());
                loggedOut(event.player.func_110124_au());
            }
        }
    }

    /** Clears all state; for tests. */
    static void resetForTesting() {
        // The serial counter is not reset, so serials keep rising across tests.
        ALLOW.clear();
        VERSION.clear();
        OUTSTANDING.clear();
        ACTIONS.clear();
        RETURNS.clear();
        CONNECTION.clear();
        RECONNECTS.clear();
        RECONNECT_ASKED.clear();
        RECONNECT_RETURNED.clear();
        LEAVING.clear();
        LISTENERS.clear();
    }

    /** A client's report after it has been logged; see {@link #addReportListener}. */
    public interface ReportListener {
        /** Receives a settled report; a thrown RuntimeException is logged and ignored. */
        void onReport(EntityPlayerMP player, ClientActionReport report);
    }
}
