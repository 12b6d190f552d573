// Stand-in for Forge 1.12.2's IRarity: an item rarity and its name colour.
package net.minecraftforge.common;

import net.minecraft.util.text.TextFormatting;

public interface IRarity {
    /**
     * Forge's interface also has getName, absent here.
     */
    TextFormatting getColor();
}
