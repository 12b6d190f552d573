// Stand-in for the Baubles API's BaublesApi: the way to a player's bauble slots.
package baubles.api;

import baubles.api.cap.IBaublesItemHandler;
import baubles.common.Baubles;

import net.minecraft.entity.player.EntityPlayer;

public class BaublesApi {

    /** The player's bauble slots (made empty the first time a player is asked for). */
    public static IBaublesItemHandler getBaublesHandler(EntityPlayer player) {
        // Baubles reads this from the player's capability; this stub uses its own map instead.
        return Baubles.handler(player);
    }
}
