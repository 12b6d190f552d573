/*
 * Waits for a client action to be acknowledged as done, then for the server's view of the player
 * to match its result. Each poll first asks the inner ClientActionWait and passes its result
 * through until that result is satisfied. On the first satisfied poll, the client's end rotation
 * is captured once from the last kept report. Each poll then looks the player up and compares
 * either the selected slot or the rotation. A mismatch stays pending until the deadline given to
 * parked, and only then fails.
 */
package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Waits for the client to report an action as done, and then for the server
 * to see the same result: the rotation the client ended on, or the hotbar
 * slot the action selected.
 *
 * The client answer is the exact {@link ClientActionWait} the action would
 * have used, so the ack rule is not duplicated here. This class adds one read
 * on top of it: the server view of the player.
 */
public final class ServerSeenWait implements WaitCondition {
    public static final String MODE_SERVER = "server";

    /**
     * Doubles as the rotation-mode marker in selectedSlot and the unread value in serverSlot, so
     * forSlot with -1 behaves as forRotation.
     */
    private static final int NO_SLOT = -1;

    private final ClientActionWait answer;
    private final UUID player;
    private final String token;
    private final Function<UUID, EntityPlayerMP> players;
    private final int selectedSlot;

    /**
     * Without a parked call this stays at Integer.MAX_VALUE, so a mismatch never times out and the
     * wait stays pending.
     */
    private int deadlineTicks = Integer.MAX_VALUE;
    private boolean answered;
    /**
     * Boxed so that null can record a missing report or a missing end angle. With either pitch or
     * yaw null, rotation is never seen.
     */
    private Double clientYaw;
    private Double clientPitch;
    private double serverYaw;
    private double serverPitch;
    private int serverSlot = NO_SLOT;
    private boolean read;
    private boolean seen;

    private ServerSeenWait(ClientActionWait answer, UUID player, String token,
            Function<UUID, EntityPlayerMP> players, int selectedSlot) {
        this.answer = answer;
        this.player = player;
        this.token = token;
        this.players = players;
        this.selectedSlot = selectedSlot;
    }

    /** A rotation the action produced, read from the server. */
    public static ServerSeenWait forRotation(UUID player, String token, Function<UUID, EntityPlayerMP> players) {
        return create(player, token, players, NO_SLOT);
    }

    /** A slot the action selected, read from the server. */
    public static ServerSeenWait forSlot(UUID player, String token, int slot, Function<UUID, EntityPlayerMP> players) {
        return create(player, token, players, slot);
    }

    private static ServerSeenWait create(UUID player, String token, Function<UUID, EntityPlayerMP> players,
            int slot) {
        ClientActionWait answer = ClientActionWait.forToken(player, token, "done", null);
        // Null when ClientActionWait.forToken gives none, so both factories can return null and
        // callers must check.
        return answer == null ? null : new ServerSeenWait(answer, player, token, players, slot);
    }

    @Override
    public void parked(int timeoutTicks) {
        this.deadlineTicks = timeoutTicks;
    }

    @Override
    public Poll poll(int elapsedTicks) {
        Poll first = answer.poll(elapsedTicks);
        // Pending, failed and cancelled results from the client wait pass through untouched.
        if (first.getStatus() != Status.SATISFIED) {
            return first;
        }
        // Captured only once, so later client reports cannot move the target the server is
        // compared against.
        if (!answered) {
            answered = true;
            ClientReports.Step kept = ClientReports.step(player, token);
            ClientReports.Report last = kept == null ? null : kept.last;
            clientYaw = last == null ? null : ServerSeenDecision.angle(last.field("endYaw"));
            clientPitch = last == null ? null : ServerSeenDecision.angle(last.field("endPitch"));
        }

        // Re-read on every poll, because a mismatch stays pending and the server value can match
        // on a later tick.
        EntityPlayerMP now = players.apply(player);
        if (now == null) {
            // The cancel reason follows whether the inner wait was forwarded.
            return Poll.cancelled(answer.isForwarded() ? "targetLost" : "senderLost");
        }
        read = true;
        if (selectedSlot != NO_SLOT) {
            // A null field_71071_by records NO_SLOT.
            serverSlot = now.field_71071_by == null ? NO_SLOT : now.field_71071_by.field_70461_c;
            seen = ServerSeenDecision.slotSeen(selectedSlot, serverSlot);
        } else {
            serverYaw = now.field_70177_z;
            serverPitch = now.field_70125_A;
            seen = clientYaw != null && clientPitch != null
                    && ServerSeenDecision.rotationSeen(clientYaw.doubleValue(), clientPitch.doubleValue(),
                            serverYaw, serverPitch);
        }
        if (seen) {
            return Poll.satisfied();
        }
        // With parked(40), a mismatch at elapsedTicks 39 stays pending, and at 40 it fails with
        // the mismatch detail.
        if (elapsedTicks >= deadlineTicks) {
            return Poll.failed(ServerSeenDecision.KEY_SERVER_MISMATCH, mismatch());
        }
        return Poll.pending();
    }

    private String mismatch() {
        return selectedSlot != NO_SLOT
                ? ServerSeenDecision.slotDetail(selectedSlot, serverSlot)
                : ServerSeenDecision.rotationDetail(clientYaw, clientPitch, serverYaw, serverPitch);
    }

    @Override
    public String kind() {
        return answer.kind();
    }

    @Override
    public void ended() {
        answer.ended();
    }

    @Override
    public String subject() {
        return answer.subject();
    }

    @Override
    public void describe(LogRecord r) {
        answer.describe(r);
        r.add("mode", MODE_SERVER);
        // Before any server read, only the inner description and the mode are logged, since the
        // server fields still hold defaults.
        if (!read) {
            return;
        }
        if (selectedSlot != NO_SLOT) {
            r.add("slot", selectedSlot);
            r.add("serverSlot", serverSlot);
        } else {
            r.add("clientYaw", clientYaw == null ? "none" : ServerSeenDecision.format(clientYaw.doubleValue()));
            r.add("clientPitch", clientPitch == null ? "none" : ServerSeenDecision.format(clientPitch.doubleValue()));
            r.add("serverYaw", ServerSeenDecision.format(serverYaw));
            r.add("serverPitch", ServerSeenDecision.format(serverPitch));
        }
        r.add("serverSeen", seen);
    }
}
