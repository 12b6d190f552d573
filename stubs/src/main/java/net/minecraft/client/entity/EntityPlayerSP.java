// Stand-in for Minecraft 1.12.2's EntityPlayerSP: the client's own player.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class EntityPlayerSP extends EntityPlayer {
    private final Minecraft mc;

    public EntityPlayerSP(Minecraft mc, World world, GameProfile profile) {
        super(world, profile);
        this.mc = mc;
    }

    /** closeScreen */
    public void func_71053_j() {
        mc.func_147108_a(null);
    }

    /** respawnPlayer: the stand-in's client player comes back at full health. */
    public void func_71004_bE() {
        field_70128_L = false;
        func_70606_j(func_110138_aP());
    }
}
