// Stand-in for Minecraft 1.12.2's Item: a registered item, with only the members this mod calls.
package net.minecraft.item;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.RegistryNamespaced;

public class Item {
    /** REGISTRY */
    public static final RegistryNamespaced<ResourceLocation, Item> field_150901_e =
            new RegistryNamespaced<ResourceLocation, Item>();

    private int maxStackSize = 64;

    /** getItemStackLimit */
    public int func_77639_j() {
        return maxStackSize;
    }

    /** setMaxStackSize */
    public Item func_77625_d(int size) {
        maxStackSize = size;
        return this;
    }

    /** getByNameOrId */
    public static Item func_111206_d(String name) {
        // Only names are looked up here, while the game also accepts a numeric id string when no
        // name matches.
        return field_150901_e.func_82594_a(new ResourceLocation(name));
    }

    /** Forge's initCapabilities: the capabilities each new stack of this item has (none here). */
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack,
            net.minecraft.nbt.NBTTagCompound nbt) {
        return null;
    }

    /** getItemStackDisplayName: the stand-in has no language files, so the words of the item's id, capitalised. */
    public String func_77653_i(ItemStack stack) {
        ResourceLocation id = getRegistryName();
        if (id == null) {
            return "Unknown";
        }
        StringBuilder name = new StringBuilder();
        for (String word : id.func_110623_a().split("_")) {
            if (!word.isEmpty()) {
                name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1));
            }
        }
        return name.toString();
    }

    /** Forge's getForgeRarity: how rare the stack is; every stand-in item is common. */
    public net.minecraftforge.common.IRarity getForgeRarity(ItemStack stack) {
        // The game gives rare for an enchanted stack, but this stub gives common whatever the
        // stack holds.
        return EnumRarity.COMMON;
    }

    /** Forge's getFontRenderer: the item's own font for its tooltip; null means the game's font. */
    public net.minecraft.client.gui.FontRenderer getFontRenderer(ItemStack stack) {
        return null;
    }

    /** Forge's getRegistryName */
    public ResourceLocation getRegistryName() {
        return field_150901_e.func_177774_c(this);
    }

    @Override
    public String toString() {
        return String.valueOf(getRegistryName());
    }
}
