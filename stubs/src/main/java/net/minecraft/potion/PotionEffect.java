// Stand-in for Minecraft 1.12.2's PotionEffect: an effect active on an entity.
package net.minecraft.potion;

public class PotionEffect {
    private final Potion potion;
    private final boolean showParticles;

    public PotionEffect(Potion potion, boolean showParticles) {
        this.potion = potion;
        this.showParticles = showParticles;
    }

    /** getPotion */
    public Potion func_188419_a() {
        return potion;
    }

    /** doesShowParticles */
    public boolean func_188418_e() {
        return showParticles;
    }
}
