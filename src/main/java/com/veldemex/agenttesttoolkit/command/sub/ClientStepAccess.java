/*
 * Puts every game call that client step commands need behind one interface, so the step logic can
 * run against another implementation; GAME is the one backed by the live server. facts gathers the
 * player state that ClientRequestGate judges. loadedTargets and isBlockLoaded answer what a step
 * may point at. send hands a built request to ToolkitChannel according to its type. online and
 * sayLate take a UUID instead of a player, and online gives null when none is found.
 */
package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.command.InboxClientFailures;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.inspect.EntityTarget;
import com.veldemex.agenttesttoolkit.net.ClientActionRequest;
import com.veldemex.agenttesttoolkit.net.ClientCapabilities;
import com.veldemex.agenttesttoolkit.net.InputRequest;
import com.veldemex.agenttesttoolkit.net.PlayerActionRequest;
import com.veldemex.agenttesttoolkit.net.ScreenRequest;
import com.veldemex.agenttesttoolkit.net.TeleportPending;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

interface ClientStepAccess {

    EntityPlayerMP findPlayer(MinecraftServer server, ICommandSender sender, String name)
            throws CommandException;

    /**
     * Builds a fresh snapshot on each call; step is used only to ask whether that same step is
     * still pending.
     */
    ClientRequestGate.Facts facts(EntityPlayerMP player, String step);

    List<Entity> loadedTargets(MinecraftServer server,
                               EntityPlayerMP player, String selector);

    boolean isBlockLoaded(EntityPlayerMP player, BlockPos pos);

    TeleportPending.State teleport(EntityPlayerMP player);

    EntityPlayerMP online(MinecraftServer server, UUID id);

    void sayLate(MinecraftServer server, UUID requester, boolean request,
                 String name, String reason);

    boolean isLocal(EntityPlayerMP player);

    boolean send(EntityPlayerMP player, IMessage request);

    ClientStepAccess GAME = new ClientStepAccess() {
        @Override
        public EntityPlayerMP findPlayer(MinecraftServer server, ICommandSender sender,
                                         String name) throws CommandException {
            return CommandBase.func_184888_a(server, sender, name);
        }

        @Override
        public ClientRequestGate.Facts facts(EntityPlayerMP player, String step) {
            return new ClientRequestGate.Facts(
                    player.func_110143_aJ() <= 0f,
                    ClientCapabilities.isBusy(player,
                            ToolkitConfigLoader.get().getInboxRejoinWindowSeconds() * 1000L),
                    ToolkitChannel.clientSpeaksActions(player),
                    ClientCapabilities.allowsActions(player),
                    ClientCapabilities.helloVersion(player),
                    ClientCapabilities.isStepPending(player, step));
        }

        @Override
        public List<Entity> loadedTargets(
                MinecraftServer server, EntityPlayerMP player, String selector) {
            // Returns a new list, possibly empty, never null.
            List<Entity> found = new ArrayList<>();
            try {
                // The selector is evaluated with a StepSelectorSender built around the player. A
                // match is kept only when its world field is the very same object as the player's
                // and its field_70128_L flag is clear.
                for (Entity entity : EntityTarget.matchAll(
                        server, new StepSelectorSender(player), selector)) {
                    if (entity.field_70170_p == player.field_70170_p && !entity.field_70128_L) {
                        found.add(entity);
                    }
                }
            } catch (CommandException notASelector) {
                // A selector that does not parse matches nothing.
            }
            return found;
        }

        @Override
        public boolean isBlockLoaded(EntityPlayerMP player, BlockPos pos) {
            return player.field_70170_p.func_175667_e(pos);
        }

        @Override
        public TeleportPending.State teleport(EntityPlayerMP player) {
            return TeleportPending.of(player);
        }

        @Override
        public EntityPlayerMP online(MinecraftServer server, UUID id) {
            // Gives null when there is no server or no player list; otherwise gives whatever the
            // list returns for the id.
            return server == null || server.func_184103_al() == null ? null
                    : server.func_184103_al().func_177451_a(id);
        }

        @Override
        public void sayLate(MinecraftServer server, UUID requester, boolean request,
                            String name, String reason) {
            InboxClientFailures.sayNotSent(server, requester, request, name, reason);
        }

        @Override
        public boolean isLocal(EntityPlayerMP player) {
            return player.field_71135_a.func_147362_b().func_150731_c();
        }

        @Override
        public boolean send(EntityPlayerMP player, IMessage request) {
            // ClientActionRequest and PlayerActionRequest sends always report true, while
            // InputRequest and ScreenRequest report the channel's own result. Any other message
            // type throws IllegalArgumentException.
            if (request instanceof ClientActionRequest) {
                ToolkitChannel.send((ClientActionRequest) request, player);
                return true;
            }
            if (request instanceof PlayerActionRequest) {
                ToolkitChannel.send((PlayerActionRequest) request, player);
                return true;
            }
            if (request instanceof InputRequest) {
                return ToolkitChannel.send((InputRequest) request, player);
            }
            if (request instanceof ScreenRequest) {
                return ToolkitChannel.send((ScreenRequest) request, player);
            }
            throw new IllegalArgumentException("not a client step message: " + request);
        }
    };
}
