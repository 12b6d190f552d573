package com.veldemex.agenttesttoolkit.inbox;

import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

// Opens the inbox when the local player joins. On an integrated server the
// decision is made at login; on a dedicated server it waits for the player's
// proof of the secret written into the toolkit's config directory.
public final class LocalJoinListener {
    static final String SECRET_FILE = "local-join.secret";
    static final String REASON_ONLINE_MODE = "localJoinOnlineMode";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Null when no secret file was written, and again after removeSecret; onProof reads it from
     * whatever thread handles the proof.
     */
    private static volatile String secret;

    // The secret file in the toolkit's config directory, or null without one.
    public static File secretFile() {
        File dir = ToolkitConfigLoader.getConfigDirectory();
        return dir == null ? null : new File(dir, SECRET_FILE);
    }

    // Writes a fresh secret, readable by its owner only where POSIX
    // permissions exist. Only while the inbox and its local-join grant are on.
    public static void writeSecret() {
        File file = secretFile();
        if (file == null || !ToolkitConfigLoader.get().isInboxEnabled()
                || !ToolkitConfigLoader.get().isInboxOpenOnLocalJoin()) {
            return;
        }
        String fresh = LocalJoin.newSecret(RANDOM);
        try {
            // The mkdirs result is not checked; a directory that still does not exist shows up as
            // an IOException from the write below.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), fresh.getBytes(UTF8));
            try {
                Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // Not a POSIX file system; the file keeps its default permissions.
            }
            // Set last, so a secret is held in memory only once its file exists. An IOException
            // from the permission change falls to the outer catch and leaves it null.
            secret = fresh;
        } catch (IOException | RuntimeException e) {
            // No secret in memory without one on disk.
            secret = null;
            ToolkitLog.error("Local-join secret could not be written", e.toString());
        }
    }

    // Forgets the secret and deletes the file, but only if it still holds
    // the value this run wrote.
    public static void removeSecret() {
        // Cleared even when no secret is held, so each player's failed proof is recorded again
        // once a new secret is in place.
        MISMATCHED.clear();
        String written = secret;
        if (written == null) {
            return;
        }
        // Cleared before the file is checked, so the old value stops matching even if the file
        // cannot be read or deleted.
        secret = null;
        File file = secretFile();
        try {
            if (file != null && file.isFile()
                    && written.equals(new String(Files.readAllBytes(file.toPath()), UTF8).trim())) {
                file.delete();
            }
        } catch (IOException | RuntimeException ignored) {
            // The file stays; this run no longer accepts its value.
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only EntityPlayerMP instances with a world go on; every other login returns without
        // recording anything.
        if (!(event.player instanceof EntityPlayerMP) || event.player.field_70170_p == null
                || event.player.field_70170_p.field_72995_K) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null || server.func_71262_S() || player.field_71135_a == null) { // dedicated: decided in onProof
            return;
        }
        // True for the in-memory channel of the integrated server's own client.
        boolean localChannel = player.field_71135_a.func_147362_b() != null
                && player.field_71135_a.func_147362_b().func_150731_c();
        // The owner passed here, server.func_71214_G(), is also what act reports as "owner" on
        // NOT_HOST.
        LocalJoin.Decision decision = LocalJoin.decideSinglePlayer(
                ToolkitConfigLoader.get().isInboxOpenOnLocalJoin(),
                ToolkitConfigLoader.get().isInboxEnabled(),
                InboxGate.isOpen(), localChannel, player.func_70005_c_(), server.func_71214_G(),
                player.func_70003_b(2, "devtool"));
        act(server, player, decision);
    }

    // Players whose failed proof was already recorded; cleared with the secret.
    private static final Set<UUID> MISMATCHED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Dedicated server: a proof counts only from a loopback address and only
    // if it matches this run's secret.
    public static void onProof(EntityPlayerMP player, String proof) {
        MinecraftServer server = player.func_184102_h();
        if (server == null || !server.func_71262_S()) {
            return;
        }
        SocketAddress remote = player.field_71135_a == null ? null
                : player.field_71135_a.func_147362_b().func_74430_c();
        // An address with no resolved InetAddress, or one that is not loopback, never matches,
        // whatever the proof says.
        boolean loopback = remote instanceof InetSocketAddress && ((InetSocketAddress) remote).getAddress() != null
                && ((InetSocketAddress) remote).getAddress().isLoopbackAddress();
        boolean matched = loopback && LocalJoin.matches(secret, proof);
        // apply runs on a failed proof too, so decideGrant and the refusal records see the
        // failure.
        LocalJoin.Decision decision = apply(server, player, matched);
        // add returns false for a player already in the set, so the NOT_LOCAL refusal is recorded
        // once per player per secret.
        if (decision == LocalJoin.Decision.NOT_LOCAL && MISMATCHED.add(player.func_110124_au())) {
            InboxGate.recordRefusal(RecordContext.snapshot(player), player.func_110124_au(), player.func_70005_c_(),
                    "localJoinNotProven");
        }
    }

    // Settles the operator right first, then whether the inbox opens.
    private static LocalJoin.Decision apply(MinecraftServer server, EntityPlayerMP player, boolean matched) {
        LocalJoin.Grant grant = LocalJoin.decideGrant(ToolkitConfigLoader.get().isInboxLocalJoinOperator(),
                ToolkitConfigLoader.get().isInboxOpenOnLocalJoin(), ToolkitConfigLoader.get().isInboxEnabled(), matched,
                LocalJoinOperators.inOpsList(server, player), LocalJoinOperators.givenThisRun(player.func_110124_au()),
                server.func_71266_T());
        // The grant is settled before decideDedicated, so the permission check passed to it runs
        // after any GRANT has been applied.
        if (grant == LocalJoin.Grant.GRANT) {
            LocalJoinOperators.grant(server, player);
        } else if (grant == LocalJoin.Grant.KEEP) {
            LocalJoinOperators.kept(player);
        } else if (grant == LocalJoin.Grant.ONLINE_MODE) {
            InboxGate.recordRefusal(RecordContext.snapshot(player), player.func_110124_au(), player.func_70005_c_(),
                    REASON_ONLINE_MODE);
            // Returns without calling act: only the online-mode refusal is recorded, and onProof
            // sees NOT_OPERATOR, so no localJoinNotProven either.
            return LocalJoin.Decision.NOT_OPERATOR;
        }
        LocalJoin.Decision decision = LocalJoin.decideDedicated(ToolkitConfigLoader.get().isInboxOpenOnLocalJoin(),
                ToolkitConfigLoader.get().isInboxEnabled(), InboxGate.isOpen(), matched,
                player.func_70003_b(2, "devtool"));
        act(server, player, decision);
        return decision;
    }

    /**
     * Only OPEN, NOT_OPERATOR and NOT_HOST are handled here. NOT_LOCAL is recorded by onProof, and
     * any other decision records nothing.
     */
    private static void act(MinecraftServer server, EntityPlayerMP player, LocalJoin.Decision decision) {
        RecordContext.Snapshot context = RecordContext.snapshot(player);
        if (decision == LocalJoin.Decision.OPEN) {
            InboxGate.openAtLocalJoin(
                    player.func_110124_au(), player.func_70005_c_(),
                    server.func_71270_I(), context);
        } else if (decision == LocalJoin.Decision.NOT_OPERATOR) {
            InboxGate.recordRefusal(
                    context, player.func_110124_au(), player.func_70005_c_(),
                    "localJoinNotOperator");
        } else if (decision == LocalJoin.Decision.NOT_HOST) {
            InboxGate.recordRefusal(
                    context, player.func_110124_au(), player.func_70005_c_(),
                    "localJoinNotHost",
                    "owner", server.func_71214_G());
        }
    }
}
