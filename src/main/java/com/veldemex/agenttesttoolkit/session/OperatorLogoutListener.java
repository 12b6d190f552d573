/*
 * Handles player logouts on the side where the world's field_72995_K flag is unset. When the
 * leaving player's UUID matches the operator binding held in ToolkitState, it asks
 * SessionManager.unbindOperator to release it, with reason "disconnect" and a RecordContext
 * snapshot of that player's world.
 */
package com.veldemex.agenttesttoolkit.session;

import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/** Releases the operator binding the moment the bound player disconnects. */
public final class OperatorLogoutListener {

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        EntityPlayer player = event.player;
        // Returns early on a missing player or world, which also guarantees that the snapshot
        // below has a world to read.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        OperatorBinding bound = ToolkitState.getOperator();
        // Matching is by UUID alone, so another account using the bound name does not release the
        // binding. With nobody bound, nothing happens.
        if (bound == null || !bound.isPlayer(player.func_110124_au())) {
            return;
        }
        SessionManager.unbindOperator("disconnect", RecordContext.snapshot(player.field_70170_p));
    }
}
