// Stand-in for Forge 1.12.2's FakePlayer: a server player with no client behind it.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.world.WorldServer;

public class FakePlayer extends EntityPlayerMP {
    public FakePlayer(WorldServer world, GameProfile profile) {
        // Forge's overrides that ignore chat, damage and commands are missing here.
        super(world.func_73046_m(), world, profile, new PlayerInteractionManager());
    }
}
