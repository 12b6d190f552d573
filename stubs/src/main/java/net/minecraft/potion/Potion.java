// Stand-in for Minecraft 1.12.2's Potion: an effect type, helpful or harmful.
package net.minecraft.potion;

public class Potion {
    private final boolean beneficial;

    /**
     * The game's constructor takes isBadEffect and a color instead.
     */
    public Potion(boolean beneficial) {
        this.beneficial = beneficial;
    }

    /** isBeneficial */
    public boolean func_188408_i() {
        return beneficial;
    }

    /** Whether the effect shows in the inventory and HUD (Forge); every stand-in effect does. */
    public boolean shouldRenderHUD(PotionEffect effect) {
        return true;
    }
}
