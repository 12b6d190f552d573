/*
 * Holds the server-independent rules for a player joining locally, as pure functions over flags
 * and strings. `newSecret` produces a random hex secret and `matches` checks a presented proof
 * against it. On an integrated server `decideSinglePlayer` alone settles whether the inbox opens.
 * On a dedicated server the proof result goes first to `decideGrant`, for operator rights, and
 * then to `decideDedicated`, for opening the inbox, so `canUseDevtool` there can reflect any
 * grant. Each result enum separates "nothing to do" from refusals a caller is meant to record.
 */
package com.veldemex.agenttesttoolkit.inbox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The local-join rules, free of the server: who gets the inbox opened on joining, and when a
 * proven local player on a dedicated server is given operator rights.
 */
public final class LocalJoin {

    /** Bytes of randomness in a secret; as hex that is 64 characters, what the client reads. */
    private static final int SECRET_BYTES = 32;
    /**
     * Lowercase hexadecimal digits, indexed by a four-bit value.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Whether the joining player's inbox opens, or why not. */
    public enum Decision {
        /** Open the inbox for the player. */
        OPEN,
        /** The player may not use devtool commands: refusal recorded. */
        NOT_OPERATOR,
        /** On an integrated server, the player is not the world's owner: refusal recorded. */
        NOT_HOST,
        /** Not the local player (not the in-memory channel, or no valid proof). */
        NOT_LOCAL,
        /** Local join is switched off or the inbox is already open: nothing to do. */
        NONE
    }

    /** What to do about the proven local player's operator rights on a dedicated server. */
    public enum Grant {
        /** Give operator rights for this connection. */
        GRANT,
        /** This run already gave the player operator rights: record that they are kept. */
        KEEP,
        /** The server checks accounts online; rights are not given there: refusal recorded. */
        ONLINE_MODE,
        /** Nothing to give: switched off, no proof, or an operator of the server's own list. */
        NONE
    }

    private LocalJoin() {
    }

    /** True when the names are equal ignoring letter case but not exactly equal. */
    public static boolean nameCaseDiffers(String player, String owner) {
        // For example, Steve and steve give true, while two equal names or a null give false.
        return player != null && owner != null && player.equalsIgnoreCase(owner) && !player.equals(owner);
    }

    /** @return a fresh secret: 64 lowercase hex characters */
    public static String newSecret(SecureRandom random) {
        // 32 random bytes become 64 characters, two per byte, high nibble first.
        byte[] bytes = new byte[SECRET_BYTES];
        random.nextBytes(bytes);
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because a byte sign-extends on shifting: 0xA7 (-89) shifted right
            // by 4 is -6, masked to 10, giving 'a', then 7, so the byte becomes "a7".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** True when there is a secret and the proof equals it (compared in constant time). */
    public static boolean matches(String secret, String proof) {
        if (secret == null || proof == null) {
            return false;
        }
        // Compares the UTF-8 bytes; a proof of a different length never matches.
        return MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8), proof.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Integrated server, at login. Only the owner on the in-memory channel qualifies; the name
     * must match the owner's exactly, as the game itself only treats that player as the owner.
     */
    public static Decision decideSinglePlayer(boolean openOnLocalJoin, boolean inboxEnabled, boolean gateOpen,
            boolean localChannel, String playerName, String owner, boolean canUseDevtool) {
        // These checks come first, so with the feature off or the inbox already open nothing is
        // recorded, even for a player who is not local.
        if (!openOnLocalJoin || !inboxEnabled || gateOpen) {
            return Decision.NONE;
        }
        if (!localChannel) {
            return Decision.NOT_LOCAL;
        }
        // The match is exact and case-sensitive, so a player named steve on a world owned by Steve
        // gets `NOT_HOST`.
        if (playerName == null || !playerName.equals(owner)) {
            return Decision.NOT_HOST;
        }
        return canUseDevtool ? Decision.OPEN : Decision.NOT_OPERATOR;
    }

    /**
     * Dedicated server, after the player's proof. Rights are given only when local join, its
     * operator grant and the inbox are all on and the proof matched, and only on an offline-mode
     * (local test) server. A player already in the server's operator list is left as they are.
     */
    public static Grant decideGrant(boolean localJoinOperator, boolean openOnLocalJoin, boolean inboxEnabled,
            boolean matched, boolean inOpsList, boolean givenThisRun, boolean onlineMode) {
        // Without every switch on and a matching proof, nothing is given or recorded.
        if (!localJoinOperator || !openOnLocalJoin || !inboxEnabled || !matched) {
            return Grant.NONE;
        }
        // Checked before the operator list, so `KEEP` wins whatever `inOpsList` says.
        if (givenThisRun) {
            return Grant.KEEP;
        }
        if (inOpsList) {
            return Grant.NONE;
        }
        // Online mode is checked last, so the refusal is only reported for a player who would
        // otherwise have been granted.
        return onlineMode ? Grant.ONLINE_MODE : Grant.GRANT;
    }

    /** Dedicated server, after the proof (and any grant): whether the inbox opens. */
    public static Decision decideDedicated(boolean openOnLocalJoin, boolean inboxEnabled, boolean gateOpen,
            boolean matched, boolean canUseDevtool) {
        if (!openOnLocalJoin || !inboxEnabled || gateOpen) {
            return Decision.NONE;
        }
        // A player with no valid proof is reported as not local, whatever their rights.
        if (!matched) {
            return Decision.NOT_LOCAL;
        }
        return canUseDevtool ? Decision.OPEN : Decision.NOT_OPERATOR;
    }
}
