// Stand-in for Minecraft 1.12.2's EnumRarity: how rare an item is, shown by the colour of its name.
package net.minecraft.item;

import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.common.IRarity;

public enum EnumRarity implements IRarity {
    COMMON(TextFormatting.WHITE), UNCOMMON(TextFormatting.YELLOW), RARE(TextFormatting.AQUA),
    EPIC(TextFormatting.LIGHT_PURPLE);

    private final TextFormatting color;

    EnumRarity(TextFormatting color) {
        this.color = color;
    }

    @Override
    public TextFormatting getColor() {
        return color;
    }
}
