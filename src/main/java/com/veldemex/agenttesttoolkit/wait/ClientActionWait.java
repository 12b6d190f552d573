/*
 * Waits on a client input step stored in ClientReports, found by player UUID and token. forToken
 * builds a wait only if that step exists. Each poll re-reads the step, picks the first or last
 * report according to the mode, takes the target report, and passes their fields to
 * ClientWaitDecision.decide. The resulting status becomes satisfied, failed or pending. The
 * report, target and decision from the last poll are kept for describe.
 */
package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.UUID;

/**
 * Waits for a live client to finish one accepted input step, identified
 * by the player and the step's correlation token.
 */
public final class ClientActionWait implements WaitCondition {

    public static final String KIND = "client";

    /**
     * Package-visible so that ChunkReadiness can cancel with the same senderLost reason.
     */
    static final String REASON_SENDER_LOST = "senderLost";
    public static final String REASON_TARGET_LOST = "targetLost";

    private final UUID player;
    private final String playerName;
    private final boolean forwarded;
    private final String token;
    private final String mode;
    private final String input;
    private final String step;
    private final long requestTick;
    private final String expectUuid;

    /**
     * Null until the first poll sets them.
     */
    private ClientReports.Report seen;
    private ClientReports.Report target;
    private ClientWaitDecision.Decision decision;

    private ClientActionWait(UUID player, String token, String mode, String input,
        ClientReports.Step sentStep) {
        this.player = player;
        this.playerName = sentStep.playerName;
        this.forwarded = sentStep.forwarded;
        this.token = token;
        // A step with an expected entity UUID is always judged on completion.
        this.mode = sentStep.expectUuid != null ? "done" : mode;
        this.input = input;
        this.step = sentStep.step;
        this.requestTick = sentStep.requestTick;
        this.expectUuid = sentStep.expectUuid;
    }

    /** Null if no step exists for the player and token. */
    public static ClientActionWait forToken(UUID player, String token,
        String requestedMode, String requestedInput) {
        // Checking at build time lets the caller tell an unknown token, which returns null, apart
        // from a step that disappears later, which poll turns into a cancellation.
        ClientReports.Step step = ClientReports.step(player, token);
        return step == null
            ? null
            : new ClientActionWait(player, token, requestedMode, requestedInput, step);
    }

    boolean isForwarded() {
        return forwarded;
    }

    @Override
    public Poll poll(int elapsedTicks) {
        ClientReports.Step sentStep = ClientReports.step(player, token);
        if (sentStep == null) {
            // A step that vanishes mid-wait cancels the wait: forwarded steps report targetLost,
            // and all others report senderLost.
            return Poll.cancelled(forwarded ? REASON_TARGET_LOST : REASON_SENDER_LOST);
        }
        // Only the "started" mode reads the first report. Every other mode reads the last one,
        // including the "done" mode forced by an expected UUID.
        seen = "started".equals(mode) ? sentStep.first : sentStep.last;
        target = sentStep.target;
        // The entity UUID is taken only when the target report's target field is "entity".
        // Otherwise decide receives null to compare against expectUuid.
        String reported = target != null && "entity".equals(target.field("target"))
            ? target.field("entityUuid") : null;
        decision = ClientWaitDecision.decide(mode,
            seen == null ? null : seen.result,
            seen == null ? null : seen.reason,
            seen == null ? null : seen.field("released"),
            seen == null ? null : seen.field("heldTicks"),
            expectUuid, reported, target == null ? null : target.field("alive"));
        switch (decision.getStatus()) {
            case SATISFIED:
                return Poll.satisfied();
            case FAILED:
                return Poll.failed(decision.getKey(), decision.getDetail());
            // Any status other than SATISFIED or FAILED keeps the wait pending.
            default:
                return Poll.pending();
        }
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public String subject() {
        // Null when the step carried no player name.
        return playerName == null ? null : "player=" + playerName;
    }

    @Override
    public void describe(LogRecord record) {
        record.add("player", playerName);
        record.add("step", step);
        record.add("requestTick", requestTick);
        record.add("mode", mode);
        record.add("input", input);
        // "none" means no report was seen, either before the first poll or while the step holds no
        // report for the chosen end.
        record.add("result", seen == null ? "none" : seen.result);
        if (seen != null) {
            record.add("released", seen.field("released"));
            record.add("heldTicks", seen.field("heldTicks"));
        }
        if (expectUuid != null) {
            record.add("expectUuid", expectUuid);
            if (target != null) {
                record.add("entityUuid", target.field("entityUuid"));
                record.add("alive", target.field("alive"));
            }
        }
        // The detail is logged only for a failed decision.
        if (decision != null && decision.getStatus() == ClientWaitDecision.Status.FAILED) {
            record.add("detail", decision.getDetail());
        }
    }
}
