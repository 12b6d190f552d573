// Stand-in for Minecraft 1.12.2's DamageSource: only the members this mod calls.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class DamageSource {
    /** OUT_OF_WORLD: what /kill deals. */
    public static final DamageSource field_76380_i = new DamageSource("outOfWorld", null, null);
    /** GENERIC */
    public static final DamageSource field_76377_j = new DamageSource("generic", null, null);

    private final String damageType;
    private final Entity trueSource;
    private final Entity immediateSource;

    /**
     * Vanilla's base class takes only the type and has no sources; entity-caused damage uses its
     * subclasses.
     */
    public DamageSource(String damageType, Entity trueSource, Entity immediateSource) {
        this.damageType = damageType;
        this.trueSource = trueSource;
        this.immediateSource = immediateSource;
    }

    /** getDamageType */
    public String func_76355_l() {
        return damageType;
    }

    /** getTrueSource */
    public Entity func_76346_g() {
        return trueSource;
    }

    /** getImmediateSource */
    public Entity func_76364_f() {
        return immediateSource;
    }
}
