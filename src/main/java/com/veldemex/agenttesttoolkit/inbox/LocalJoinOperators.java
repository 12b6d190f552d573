/*
 * Keeps the operator rights that local-join proof hands out on a dedicated server in two places:
 * the JSON list file in the config directory, which outlives the process, and the in-memory GIVEN
 * map for the current run. grant writes the list before it calls the server, while revoke and
 * revokeAll take the right away and drop the entry from both places. revokeLeftovers is the
 * start-of-run pass, revokeAtStop the stop pass, and the logout listener revokes one player at a
 * time. Every method that touches GIVEN or the file holds the class lock. A list that cannot be
 * read comes back as null and is never treated as empty.
 */
package com.veldemex.agenttesttoolkit.inbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

// Operator rights given to a proven local player on a dedicated server.
// Every grant is written to local-join-ops.json before the right is given,
// so rights left behind by a crashed run are taken back at the next start.
public final class LocalJoinOperators {
    static final String FILE = "local-join-ops.json";
    static final String REASON_LOCAL_JOIN = "localJoin";
    static final String REASON_LOGOUT = "logout";
    static final String REASON_SERVER_STOP = "serverStop";
    static final String REASON_LEFTOVER = "leftover";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Maps UUID to name for rights granted since the last revokeLeftovers. Insertion order is
     * kept, so revokeAll walks them in grant order.
     */
    private static final Map<UUID, String> GIVEN = new LinkedHashMap<UUID, String>();

    private LocalJoinOperators() {
    }

    /**
     * True when the server lookup by the player's profile returns an entry, whoever put it there.
     * It is one of the inputs LocalJoin.decideGrant uses to choose between GRANT and KEEP.
     */
    static boolean inOpsList(MinecraftServer server, EntityPlayerMP player) {
        return server.func_184103_al().func_152603_m().func_152683_b(player.func_146103_bH())
                != null;
    }

    /**
     * Checks GIVEN only. An entry left in the file by an earlier run does not count here.
     */
    static synchronized boolean givenThisRun(UUID id) {
        return GIVEN.containsKey(id);
    }

    // The list write comes first; failing it leaves the right ungiven and
    // says so.
    static synchronized void grant(MinecraftServer server, EntityPlayerMP player) {
        GameProfile profile = player.func_146103_bH();
        Map<UUID, String> recorded = read();
        if (recorded == null) {
            ToolkitLog.error("Local-join operator rights not given",
                    "the toolkit's list " + FILE + " cannot be read");
            return;
        }
        // put replaces the name when the id is already present, so a repeated grant leaves a
        // single entry.
        recorded.put(profile.getId(), profile.getName());
        if (!write(recorded)) {
            ToolkitLog.error("Local-join operator rights not given",
                    "the toolkit's list " + FILE + " cannot be written");
            return;
        }
        // This runs only after the list is on disk. If the process dies between here and the GIVEN
        // update, the file still names the player.
        server.func_184103_al().func_152605_a(profile);
        GIVEN.put(profile.getId(), profile.getName());
        record(RecordContext.snapshot(player), "granted", profile.getName(), profile.getId(),
                REASON_LOCAL_JOIN);
    }

    // Records a kept right; nothing is given.
    static void kept(EntityPlayerMP player) {
        record(RecordContext.snapshot(player), "kept",
                player.func_70005_c_(), player.func_110124_au(), REASON_LOCAL_JOIN);
    }

    // Takes back a right this toolkit gave: one named in the list file or
    // given this run. Only on a dedicated server.
    static synchronized void revoke(
        MinecraftServer server, UUID id, String reason, RecordContext.Snapshot context) {
        // On an integrated server this returns before reading anything, so the file is left as it
        // is.
        if (server == null || !server.func_71262_S()) {
            return;
        }
        Map<UUID, String> recorded = read();
        if (recorded == null) {
            ToolkitLog.error("Local-join operator list cannot be read",
                    FILE + "; taking back this run's rights only");
        }
        // If the file holds an id with the name "x", that name is used. If the id is missing from
        // the file, or the file is unreadable, the name comes from GIVEN, and an id found in
        // neither place makes revoke do nothing.
        String name = recorded == null ? null : recorded.get(id);
        if (name == null) {
            // Not in the list: fall back to the rights given this run.
            name = GIVEN.get(id);
            if (name == null) {
                return;
            }
        }
        // The profile is rebuilt from id and name because revokeAll supplies bare ids with no
        // player object.
        GameProfile profile = new GameProfile(id, name);
        boolean held = server.func_184103_al().func_152603_m().func_152683_b(profile) != null;
        if (held) {
            server.func_184103_al().func_152610_b(profile);
        }
        // Both records are dropped even when the player no longer held the right, so a right
        // removed by other means is not tried again.
        GIVEN.remove(id);
        if (recorded != null) {
            recorded.remove(id);
            // The write result is ignored. If it fails, the entry stays in the file and the next
            // start's pass reads it again.
            write(recorded);
        }
        // Recorded only when the player was still an operator.
        if (held) {
            record(context, "revoked", name, id, reason);
        }
    }

    // Takes back every right the list file names and every right given this
    // run; the latter even when the file cannot be read.
    private static synchronized void revokeAll(MinecraftServer server, String reason) {
        Map<UUID, String> recorded = read();
        // GIVEN is merged in after the file. For an id in both, the entry keeps its first position
        // and takes this run's name.
        Map<UUID, String> names = new LinkedHashMap<UUID, String>();
        if (recorded != null) {
            names.putAll(recorded);
        } else {
            ToolkitLog.error("Local-join operator list cannot be read",
                    FILE + "; rights it names stay in ops.json until the file is repaired or removed");
        }
        names.putAll(GIVEN);
        // The loop walks the merged copy. Each revoke rereads and rewrites the file itself, so the
        // copy is not changed underneath the loop.
        for (UUID id : names.keySet()) {
            revoke(server, id, reason, RecordContext.Snapshot.NONE);
        }
    }

    // Start: whatever the list names was given by an earlier run.
    public static void revokeLeftovers(MinecraftServer server) {
        synchronized (LocalJoinOperators.class) {
            // With GIVEN empty, the start pass revokes only what the file names.
            GIVEN.clear(); // a fresh run has given no right of its own
        }
        revokeAll(server, REASON_LEFTOVER);
    }

    /**
     * This is the stop pass. It takes back both the file's entries and this run's grants.
     */
    public static void revokeAtStop(MinecraftServer server) {
        revokeAll(server, REASON_SERVER_STOP);
    }

    /**
     * For an ordinary player, revoke only reads the file and finds no entry, so the server's op
     * list is left untouched.
     */
    public static final class LogoutListener {
        @SubscribeEvent
        public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            EntityPlayer loggingOut = event.player;
            if (loggingOut == null || loggingOut.field_70170_p == null
                    || loggingOut.field_70170_p.field_72995_K) {
                return;
            }
            MinecraftServer server = loggingOut.func_184102_h();
            if (server == null || !server.func_71262_S()) {
                return;
            }
            revoke(server, loggingOut.func_110124_au(), REASON_LOGOUT,
                    RecordContext.snapshot(loggingOut.field_70170_p));
        }
    }

    private static void record(
            RecordContext.Snapshot context, String action, String player, UUID id, String reason) {
        // revokeAll passes RecordContext.Snapshot.NONE here, because its revokes have no player
        // event behind them.
        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.OP), context);
        SessionStamp.apply(record);
        record.add("action", action);
        record.add("player", player);
        record.add("uuid", id.toString());
        record.add("reason", reason);
        ToolkitLog.write(record);
    }

    private static File file() {
        File dir = ToolkitConfigLoader.getConfigDirectory();
        return dir == null ? null : new File(dir, FILE);
    }

    private static Map<UUID, String> read() {
        File file = file();
        if (file == null) {
            return null;
        }
        // A missing file means an empty list. write relies on this when it deletes the file for an
        // empty map.
        if (!file.exists()) {
            return new LinkedHashMap<UUID, String>();
        }
        try {
            return parse(new String(Files.readAllBytes(file.toPath()), UTF8));
        } catch (IOException | RuntimeException unreadable) {
            // Without this null, a damaged file would look empty and grant would overwrite the
            // rights it names.
            return null; // present but unusable: abort, never treat as empty
        }
    }

    private static boolean write(Map<UUID, String> recorded) {
        File file = file();
        if (file == null) {
            return false;
        }
        try {
            // Deleting rather than writing "[]" keeps the missing-file case as the single form of
            // an empty list.
            if (recorded.isEmpty()) {
                Files.deleteIfExists(file.toPath());
                return true;
            }
            file.getParentFile().mkdirs();
            // The list goes to a temp file first and is then moved into place. A crash mid-write
            // leaves the previous list whole, not a truncated one that read would reject.
            File temp = new File(file.getParentFile(), FILE + ".tmp");
            Files.write(temp.toPath(), format(recorded).getBytes(UTF8));
            try {
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                // This fallback still replaces the file but without the atomic guarantee.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            ToolkitLog.error("Local-join operator list could not be written", String.valueOf(e));
            return false;
        }
    }

    /**
     * Produces one object per entry, in map order, with string fields uuid and name, inside a
     * single JSON array.
     */
    static String format(Map<UUID, String> recorded) {
        JsonArray array = new JsonArray();
        for (Map.Entry<UUID, String> entry : recorded.entrySet()) {
            JsonObject one = new JsonObject();
            one.addProperty("uuid", entry.getKey().toString());
            one.addProperty("name", entry.getValue());
            array.add(one);
        }
        return array.toString();
    }

    /**
     * Any malformed element throws: a non-object element, a missing field or a bad UUID. read
     * turns the exception into null, and a repeated uuid keeps the last name.
     */
    static Map<UUID, String> parse(String json) {
        Map<UUID, String> recorded = new LinkedHashMap<UUID, String>();
        JsonElement root = new JsonParser().parse(json);
        if (!root.isJsonArray()) {
            throw new IllegalArgumentException("not a list");
        }
        for (JsonElement element : root.getAsJsonArray()) {
            JsonObject one = element.getAsJsonObject();
            recorded.put(UUID.fromString(one.get("uuid").getAsString()),
                    one.get("name").getAsString());
        }
        return recorded;
    }
}
