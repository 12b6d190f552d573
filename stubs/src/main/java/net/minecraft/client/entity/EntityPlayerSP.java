// Stand-in for Minecraft 1.12.2's EntityPlayerSP: the client's own player.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.play.client.CPacketChatMessage;
import net.minecraft.network.play.client.CPacketClientStatus;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.client.CPacketPlayerDigging;
import net.minecraft.world.World;

public class EntityPlayerSP extends EntityPlayer {
    private final Minecraft mc;
    /** The hotbar slot and rotation the server last heard of. */
    private int sentSlot;
    private float sentYaw;
    private float sentPitch;

    public EntityPlayerSP(Minecraft mc, World world, GameProfile profile) {
        super(world, profile);
        this.mc = mc;
    }

    /** closeScreen */
    public void func_71053_j() {
        mc.func_147108_a(null);
    }

    /** sendChatMessage: the line goes to the server. */
    public void func_71165_d(String message) {
        mc.func_147114_u().func_147297_a(new CPacketChatMessage(message));
    }

    /** respawnPlayer: asks the server to respawn the player. */
    public void func_71004_bE() {
        mc.func_147114_u().func_147297_a(new CPacketClientStatus(CPacketClientStatus.State.PERFORM_RESPAWN));
    }

    /** onUpdate: the server hears of a changed hotbar slot and of where the player now looks. */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (mc.func_147114_u() == null) {
            return;
        }
        if (field_71071_by.field_70461_c != sentSlot) {
            sentSlot = field_71071_by.field_70461_c;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(sentSlot));
        }
        // Only rotation is sent. The game's player also sends its position and on-ground state,
        // and sends a position packet at least every 20 ticks even when nothing has changed.
        if (field_70177_z != sentYaw || field_70125_A != sentPitch) {
            sentYaw = field_70177_z;
            sentPitch = field_70125_A;
            mc.func_147114_u().func_147297_a(new CPacketPlayer.Rotation(sentYaw, sentPitch));
        }
    }

    /** dropItem: the server drops the held item (one, or the stack); the client takes it from its copy at once. */
    @Override
    public EntityItem func_71040_bB(boolean dropAll) {
        if (mc.func_147114_u() != null) {
            mc.func_147114_u().func_147297_a(new CPacketPlayerDigging(dropAll
                    ? CPacketPlayerDigging.Action.DROP_ALL_ITEMS : CPacketPlayerDigging.Action.DROP_ITEM));
        }
        // The game's EntityPlayerSP returns null here and leaves its inventory to the server's
        // updates, whereas this one goes on to the superclass's drop.
        return super.func_71040_bB(dropAll);
    }
}
