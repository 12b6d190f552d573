// Stand-in for Minecraft 1.12.2's CombatTracker: remembers the last damage an entity took.
package net.minecraft.util;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

public class CombatTracker {
    private final EntityLivingBase fighter;
    private DamageSource lastSource;

    public CombatTracker(EntityLivingBase fighter) {
        this.fighter = fighter;
    }

    /** trackDamage */
    public void func_76122_a(DamageSource source, float health, float damage) {
        // Keeps only the latest source and ignores health and damage, unlike the game, which
        // records every hit.
        lastSource = source;
    }

    /** getDeathMessage */
    public ITextComponent func_151521_b() {
        String type = lastSource == null ? "generic" : lastSource.func_76355_l();
        if (lastSource != null && lastSource.func_76346_g() != null) {
            return new TextComponentTranslation("death.attack." + type + ".player", fighter.func_145748_c_(),
                    lastSource.func_76346_g().func_145748_c_());
        }
        return new TextComponentTranslation("death.attack." + type, fighter.func_145748_c_());
    }
}
