/*
 * Each poll looks the player up by name in the server's player list and asks ClientCapabilities
 * for that player's hello version. The wait is satisfied once the player is online and a version
 * is present. The last online state and version are kept for describe.
 */
package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Ready once the named player is online and its client has sent the
 * mod's hello.
 */
public final class ClientPresentWait implements WaitCondition {

    public static final String KIND = "client";

    private final MinecraftServer server;
    private final String playerName;

    private boolean online;
    private String helloVersion;

    public ClientPresentWait(MinecraftServer server, String playerName) {
        this.server = server;
        this.playerName = playerName;
    }

    @Override
    public Poll poll(int elapsedTicks) {
        // A missing server or player list counts as offline instead of throwing.
        EntityPlayerMP player = server == null || server.func_184103_al() == null
            ? null
            : server.func_184103_al().func_152612_a(playerName);
        online = player != null;
        helloVersion = player == null ? null : ClientCapabilities.helloVersion(player);
        // This wait never cancels or fails. An absent player, or one whose client sent no hello,
        // just stays pending.
        return decide(online, helloVersion) ? Poll.satisfied() : Poll.pending();
    }

    /** Online and carrying the mod. */
    static boolean decide(boolean online, String helloVersion) {
        return online && helloVersion != null;
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public String subject() {
        return "player=" + playerName;
    }

    @Override
    public void describe(LogRecord record) {
        record.add("player", playerName);
        record.add("online", online);
        // clientVersion is left out until a poll has seen a hello.
        if (helloVersion != null) {
            record.add("clientVersion", helloVersion);
        }
    }
}
