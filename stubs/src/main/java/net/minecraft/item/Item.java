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
        return field_150901_e.func_82594_a(new ResourceLocation(name));
    }

    /** Forge's initCapabilities: the capabilities each new stack of this item has (none here). */
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack,
            net.minecraft.nbt.NBTTagCompound nbt) {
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
