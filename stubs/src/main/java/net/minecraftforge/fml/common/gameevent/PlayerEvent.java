// Stand-in for Forge 1.12.2's FML PlayerEvent: only the members this mod calls.
package net.minecraftforge.fml.common.gameevent;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.Event;

public class PlayerEvent extends Event {
    public final EntityPlayer player;

    private PlayerEvent(EntityPlayer player) {
        this.player = player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(EntityPlayer player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(EntityPlayer player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(EntityPlayer player) {
            super(player);
        }
    }

    public static class ItemPickupEvent extends PlayerEvent {
        private final EntityItem originalEntity;
        private final ItemStack stack;

        public ItemPickupEvent(EntityPlayer player, EntityItem originalEntity, ItemStack stack) {
            super(player);
            this.originalEntity = originalEntity;
            this.stack = stack;
        }

        public EntityItem getOriginalEntity() {
            return originalEntity;
        }

        public ItemStack getStack() {
            return stack;
        }
    }
}
