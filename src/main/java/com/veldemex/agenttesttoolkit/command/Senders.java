/*
 * Resolves the entity behind a command sender in one place for every command. An entity sender
 * stands for itself, and any other sender is asked through func_174793_f. The two public methods
 * differ only in which player type they accept, and both answer null for a null sender or a
 * non-player entity.
 */
package com.veldemex.agenttesttoolkit.command;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Finds the player behind a command sender: the sender itself, or the entity a wrapping sender
 * (such as {@code /execute} or a bundle run) acts for.
 */
public final class Senders {

    private Senders() {
    }

    /** @return the player behind {@code sender}, or null when there is none */
    public static EntityPlayer asPlayer(ICommandSender sender) {
        Entity entity = entityOf(sender);
        // This accepts any EntityPlayer, while asServerPlayer accepts only an EntityPlayerMP, so a
        // non-server player gives null there but not here.
        return entity instanceof EntityPlayer ? (EntityPlayer) entity : null;
    }

    /** @return the server-side player behind {@code sender}, or null when there is none */
    public static EntityPlayerMP asServerPlayer(ICommandSender sender) {
        Entity entity = entityOf(sender);
        return entity instanceof EntityPlayerMP ? (EntityPlayerMP) entity : null;
    }

    private static Entity entityOf(ICommandSender sender) {
        if (sender == null) {
            return null;
        }
        // The entity check comes before the func_174793_f call, so an entity that sends a command
        // directly resolves to itself.
        if (sender instanceof Entity) {
            return (Entity) sender;
        }
        return sender.func_174793_f();
    }
}
