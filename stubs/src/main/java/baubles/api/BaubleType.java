// Stand-in for the Baubles API's BaubleType: the kinds of bauble, each with the slots it may go in.
// The stand-in's own layout of five slots: 0 amulet, 1-2 ring, 3 belt, 4 only a trinket; a trinket fits all.
package baubles.api;

import net.minecraft.util.ResourceLocation;

public enum BaubleType {
    AMULET(0),
    RING(1, 2),
    BELT(3),
    /**
     * Baubles also has HEAD, BODY and CHARM, and its trinket fits seven slots; this stub has
     * neither.
     */
    TRINKET(0, 1, 2, 3, 4);

    private final int[] validSlots;

    BaubleType(int... validSlots) {
        this.validSlots = validSlots;
    }

    /** The handler slots a bauble of this type may go in. */
    public int[] getValidSlots() {
        return validSlots.clone();
    }

    /** Whether a bauble of this type may go in the slot. */
    public boolean hasSlot(int slot) {
        for (int valid : validSlots) {
            if (valid == slot) {
                return true;
            }
        }
        return false;
    }

    /** The type's name as a registry name, e.g. baubles:amulet. */
    public ResourceLocation getRegistryName() {
        return new ResourceLocation("baubles", name().toLowerCase(java.util.Locale.ROOT));
    }
}
