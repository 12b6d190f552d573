package com.veldemex.agenttesttoolkit.session;

import com.veldemex.agenttesttoolkit.inbox.LocalJoin;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Warns when a player connects under a name that differs only in
 * letter case from the world owner.
 *
 * <p>Dedicated servers are never warned about.
 */
public final class HostNameListener {

    /**
     * Written as the warning record's "reason" field; it is public so other code can match records
     * on it.
     */
    public static final String REASON_HOST_NAME_CASE = "hostNameCase";

    /**
     * The warning condition, without reaching for the server: not a
     * dedicated server, and the player's name differs from the owner's
     * only in letter case.
     */
    static boolean shouldWarn(boolean serverDedicated, String playerName, String worldOwner) {
        // The dedicated check comes first, so on a dedicated server the name comparison is never
        // made.
        return !serverDedicated && LocalJoin.nameCaseDiffers(playerName, worldOwner);
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Server side only.
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        MinecraftServer server = player.func_184102_h();
        // With no server there is no owner to compare against, so nothing is logged.
        if (server == null) {
            return;
        }
        String owner = server.func_71214_G();
        if (!shouldWarn(server.func_71262_S(), player.func_70005_c_(), owner)) {
            return;
        }
        LogRecord record = RecordContext.stamp(
            LogRecord.of(EventType.WARNING), player);
        SessionStamp.apply(record);
        record.add("reason", REASON_HOST_NAME_CASE);
        // Both names are logged exactly as given, so the letter-case difference shows in the
        // record.
        record.add("player", player.func_70005_c_());
        record.add("owner", owner);
        record.add("detail",
            "the game reads this player's data from playerdata, not from level.dat");
        ToolkitLog.write(record);
    }
}
