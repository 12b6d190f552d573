package com.veldemex.agenttesttoolkit.observe;

import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.LoggingCategory;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.SessionStamp;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Observes a player picking up an item entity.
 *
 * <p>Hooks {@link PlayerEvent.ItemPickupEvent} without cancelling it and
 * records who picked up what, and where it was lying. The player is
 * identified by name and entity id; the item by registry id plus metadata
 * and count. The position is the item entity's.
 */
public final class ItemPickupObserver {

    /**
     * Skips events with no player, no item entity or no stack, and stacks that are empty, so every
     * record names a real item and count.
     */
    @SubscribeEvent
    public void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        EntityPlayer player = event.player;
        EntityItem entityItem = event.getOriginalEntity();
        ItemStack stack = event.getStack();
        if (player == null || entityItem == null || stack == null || stack.func_190926_b()) {
            return;
        }
        // The world supplies the side, the dimension and the context snapshot below, so nothing is
        // logged without it.
        if (player.field_70170_p == null) {
            return;
        }
        // Category, side, dimension and position filtering.
        if (!ObserverGate.shouldRecord(LoggingCategory.ITEM_PICKUP,
                player.field_70170_p.field_72995_K,
                player.field_70170_p.field_73011_w.getDimension(),
                entityItem.field_70165_t, entityItem.field_70163_u, entityItem.field_70161_v)) {
            return;
        }

        // The context and session stamps are applied before any event fields are added.
        LogRecord record = RecordContext.stamp(LogRecord.of(LoggingCategory.ITEM_PICKUP.getEventType()),
                RecordContext.snapshot(player.field_70170_p));
        SessionStamp.apply(record);

        record.add("player", player.func_70005_c_());
        record.add("playerId", player.func_145782_y());

        // The registry lookup can return null for an unregistered item; the item field is then
        // null instead of the record being dropped.
        ResourceLocation itemId = Item.field_150901_e.func_177774_c(stack.func_77973_b());
        record.add("item", itemId == null ? null : itemId.toString());
        record.add("meta", stack.func_77960_j());
        record.add("count", stack.func_190916_E());

        // The item entity's position — where the thing was sitting.
        record.add("entityId", entityItem.func_145782_y());
        record.addEntityPos("pos", entityItem.field_70165_t, entityItem.field_70163_u, entityItem.field_70161_v);

        ToolkitLog.write(record);
    }
}
