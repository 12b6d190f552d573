package com.veldemex.agenttesttoolkit.command;

import net.minecraft.command.CommandResultStats;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

/**
 * Command sender proxy that captures the translation key of the last translated message sent to
 * it, while delegating everything else to the underlying sender.
 *
 * <p>The wrapper is pure observation: it forwards every call unchanged and never swallows the
 * message, so the user still sees the dispatched commands' own feedback.</p>
 */
final class ObservingSender implements ICommandSender {

    private final ICommandSender delegate;
    private String lastTranslationKey;

    /**
     * @param delegate the real sender to forward to (required)
     */
    ObservingSender(ICommandSender delegate) {
        // Fails at construction rather than on the first forwarded call, since every method below
        // dereferences the delegate.
        if (delegate == null) {
            throw new IllegalArgumentException("delegate must not be null");
        }
        this.delegate = delegate;
    }

    /** Clears the captured translation key so the wrapper can be reused for another attempt. */
    void reset() {
        // Without this, a key captured during an earlier attempt would still be returned when the
        // next attempt sends no translated message.
        this.lastTranslationKey = null;
    }

    /**
     * The translation key of the last translated message seen, or {@code null} if none was sent.
     *
     * @return captured key or null
     */
    String getLastTranslationKey() {
        return lastTranslationKey;
    }

    @Override
    public void func_145747_a(ITextComponent component) {
        // Any other component type leaves the previously captured key untouched, so a plain-text
        // message after a translated one does not clear it; only reset() does.
        if (component instanceof TextComponentTranslation) {
            // Always overwrite so the last key seen wins.
            this.lastTranslationKey = ((TextComponentTranslation) component).func_150268_i();
        }
        // Forward unchanged. The message is never swallowed.
        delegate.func_145747_a(component);
    }

    @Override
    public String func_70005_c_() {
        return delegate.func_70005_c_();
    }

    @Override
    public ITextComponent func_145748_c_() {
        return delegate.func_145748_c_();
    }

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        // Permission checks go to the delegate too, so the wrapper grants no rights beyond the
        // real sender's.
        return delegate.func_70003_b(permLevel, commandName);
    }

    @Override
    public BlockPos func_180425_c() {
        return delegate.func_180425_c();
    }

    @Override
    public Vec3d func_174791_d() {
        return delegate.func_174791_d();
    }

    @Override
    public World func_130014_f_() {
        return delegate.func_130014_f_();
    }

    @Override
    public Entity func_174793_f() {
        return delegate.func_174793_f();
    }

    @Override
    public boolean func_174792_t_() {
        return delegate.func_174792_t_();
    }

    @Override
    public void func_174794_a(CommandResultStats.Type type, int amount) {
        // Result stats also reach the delegate unchanged; the translation key is the only thing
        // this wrapper records.
        delegate.func_174794_a(type, amount);
    }

    @Override
    public MinecraftServer func_184102_h() {
        return delegate.func_184102_h();
    }
}
