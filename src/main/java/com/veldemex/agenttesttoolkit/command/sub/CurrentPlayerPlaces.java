/*
 * Serves FollowRadiusFilter with three things: where online players stand, the world context of a
 * dimension, and a place to write log records. The player list is fetched again on every placeOf
 * call, so a server that starts or stops between calls shows up at once. Records get the session
 * stamp before they are written.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.logging.filter.FollowRadiusFilter;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerList;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.common.FMLCommonHandler;

/** Places of the players online right now; an offline player has no place. */
final class CurrentPlayerPlaces implements FollowRadiusFilter.PlayerPlaces {

    /** Gives the current players, or null when there is no player list. */
    interface Running {

        Players players();
    }

    /** Looks up where an online player is; null when the player is not online. */
    interface Players {

        FollowRadiusFilter.Place placeOf(UUID player);
    }

    /**
     * Supplies the player list for each lookup; ofRunningServer reads it from FML, and the
     * constructor accepts any other source.
     */
    private final Running running;

    CurrentPlayerPlaces(Running running) {
        this.running = running;
    }

    /** Reads the players of the server FML is running. */
    static CurrentPlayerPlaces ofRunningServer() {
        return new CurrentPlayerPlaces(new Running() {
            @Override
            public Players players() {
                MinecraftServer server = FMLCommonHandler.instance()
                        .getMinecraftServerInstance();
                PlayerList list = server == null ? null : server.func_184103_al();
                if (list == null) {
                    return null;
                }
                return new Players() {
                    @Override
                    public FollowRadiusFilter.Place placeOf(UUID player) {
                        EntityPlayerMP online = list.func_177451_a(player);
                        // The Place is built from four fields of the player as they stand at the
                        // time of the call, and nothing is kept between calls.
                        return online == null ? null
                                : new FollowRadiusFilter.Place(online.field_71093_bK, online.field_70165_t,
                                online.field_70163_u, online.field_70161_v);
                    }
                };
            }
        });
    }

    @Override
    public FollowRadiusFilter.Place placeOf(UUID player) {
        Players players = running.players();
        // Gives null when there is no player list, so with no running server every player has no
        // place.
        return players == null ? null : players.placeOf(player);
    }

    @Override
    public RecordContext.Snapshot contextOf(int dimension) {
        World world = DimensionManager.getWorld(dimension);
        // A dimension with no loaded world gives the NONE snapshot instead of null.
        return world == null ? RecordContext.Snapshot.NONE : RecordContext.snapshot(world);
    }

    @Override
    public void write(LogRecord record) {
        // Stamping before writing means the written record carries the session stamp.
        SessionStamp.apply(record);
        ToolkitLog.write(record);
    }
}
