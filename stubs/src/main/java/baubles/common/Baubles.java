// Stand-in for the Baubles mod itself: its items, and each player's bauble slots. The launcher loads it
// as the mod "baubles" unless started with --no-baubles.
package baubles.common;

import baubles.api.BaubleType;
import baubles.api.cap.IBaublesItemHandler;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;

public class Baubles {
    public static final String MODID = "baubles";

    public static final Item AMULET = Items.register("baubles:amulet", new ItemBauble(BaubleType.AMULET));
    public static final Item RING = Items.register("baubles:ring", new ItemBauble(BaubleType.RING));
    public static final Item TRINKET_CHARM = Items.register("baubles:trinket_charm", new ItemBauble(BaubleType.TRINKET));

    /** Each player entity's slots; a player who logs in again is a new entity with empty slots. */
    private static final Map<EntityPlayer, IBaublesItemHandler> HANDLERS =
            Collections.synchronizedMap(new WeakHashMap<EntityPlayer, IBaublesItemHandler>());

    /** The player's bauble slots. */
    public static IBaublesItemHandler handler(EntityPlayer player) {
        return HANDLERS.computeIfAbsent(player, p -> new BaublesContainer());
    }
}
