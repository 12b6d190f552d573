package com.veldemex.agenttesttoolkit.command.sub;

import net.minecraft.command.CommandResultStats;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

/**
 * A step-scoped sender wrapping the invoking player's own sender. Everything delegates to that
 * sender, except that chat messages are muted and the permission check additionally grants the
 * {@code @} selector node.
 */
final class StepSelectorSender implements ICommandSender {

    /** The permission node granted for selectors. */
    static final String SELECTOR_PERMISSION = "@";

    /**
     * Every call except chat and the "@" permission check goes to this sender unchanged.
     */
    private final ICommandSender player;

    StepSelectorSender(ICommandSender player) {
        this.player = player;
    }

    @Override
    public String func_70005_c_() {
        return player.func_70005_c_();
    }

    @Override
    public ITextComponent func_145748_c_() {
        return player.func_145748_c_();
    }

    /**
     * Chat from commands run through this sender is discarded; nothing reaches the wrapped sender.
     */
    @Override
    public void func_145747_a(ITextComponent component) {
        // Muted by design.
    }

    /** The @ node always passes; everything else is the wrapped sender's own permission. */
    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        // Only the exact name "@" is granted, at any level; vanilla selectors ask for that name,
        // so selectors resolve even when the wrapped sender lacks that permission.
        return SELECTOR_PERMISSION.equals(commandName) || player.func_70003_b(permLevel, commandName);
    }

    @Override
    public BlockPos func_180425_c() {
        return player.func_180425_c();
    }

    @Override
    public Vec3d func_174791_d() {
        return player.func_174791_d();
    }

    @Override
    public World func_130014_f_() {
        return player.func_130014_f_();
    }

    @Override
    public Entity func_174793_f() {
        return player.func_174793_f();
    }

    @Override
    public boolean func_174792_t_() {
        return player.func_174792_t_();
    }

    @Override
    public void func_174794_a(CommandResultStats.Type type, int amount) {
        // Command result stats still reach the wrapped sender.
        player.func_174794_a(type, amount);
    }

    @Override
    public MinecraftServer func_184102_h() {
        return player.func_184102_h();
    }
}
