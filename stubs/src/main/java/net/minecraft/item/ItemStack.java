// Stand-in for Minecraft 1.12.2's ItemStack: only the members this mod calls.
package net.minecraft.item;

import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.util.ResourceLocation;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack field_190927_a = new ItemStack(null, 0, 0);

    private final Item item;
    private int count;
    private final int meta;
    /** stackTagCompound: the stack's own tag, or null. */
    private NBTTagCompound tag;
    /** Forge's capabilities of the stack, given by its item. */
    private final net.minecraftforge.common.capabilities.ICapabilityProvider capabilities;

    public ItemStack(Item item, int count, int meta) {
        this.item = item;
        this.count = count;
        // In this stub a negative meta is kept, while the game raises it to 0.
        this.meta = meta;
        this.capabilities = item == null ? null : item.initCapabilities(this, null);
    }

    public ItemStack(Item item) {
        this(item, 1, 0);
    }

    /** isEmpty */
    public boolean func_190926_b() {
        return this == field_190927_a || item == null || count <= 0;
    }

    /** getItem */
    public Item func_77973_b() {
        return item;
    }

    /** getCount */
    public int func_190916_E() {
        return func_190926_b() ? 0 : count;
    }

    /** setCount */
    public void func_190920_e(int value) {
        count = value;
    }

    /** getMetadata */
    public int func_77960_j() {
        return meta;
    }

    /** getTagCompound: the stack's own tag, or null when it has none. */
    public NBTTagCompound func_77978_p() {
        return tag;
    }

    /** setTagCompound */
    public void func_77982_d(NBTTagCompound compound) {
        tag = compound;
    }

    /** writeToNBT: the item id, count and damage, and the stack's tag when it has one. */
    public NBTTagCompound func_77955_b(NBTTagCompound compound) {
        ResourceLocation id = item == null ? null : Item.field_150901_e.func_177774_c(item);
        compound.func_74778_a("id", id == null ? "minecraft:air" : id.toString());
        compound.func_74782_a("Count", new NBTTagByte((byte) count));
        compound.func_74782_a("Damage", new NBTTagShort((short) meta));
        if (tag != null) {
            compound.func_74782_a("tag", tag);
        }
        return compound;
    }

    /**
     * getTooltip: the stack's name, then in the advanced form the item's id (and damage) and, for a stack with a
     * tag, how many tags it has.
     */
    public java.util.List<String> func_82840_a(net.minecraft.entity.player.EntityPlayer player,
            net.minecraft.client.util.ITooltipFlag flag) {
        java.util.List<String> lines = new java.util.ArrayList<String>();
        if (func_190926_b()) {
            return lines;
        }
        // This stub gives only the name and the advanced lines, while the game also lists
        // enchantments and lore.
        lines.add(item.func_77653_i(this));
        if (flag.func_194127_a()) {
            lines.add(String.valueOf(item.getRegistryName()) + (meta != 0 ? " (" + meta + ")" : ""));
            if (tag != null) {
                lines.add("NBT: " + tag.func_150296_c().size() + " tag(s)");
            }
        }
        return lines;
    }

    /** copy */
    public ItemStack func_77946_l() {
        if (func_190926_b()) {
            return field_190927_a;
        }
        ItemStack copy = new ItemStack(item, count, meta);
        // The copy shares the tag object here, while the game gives the copy its own copy of the
        // tag, so that changing one leaves the other alone.
        copy.tag = tag;
        return copy;
    }

    /** Forge's getCapability: the stack's part for the capability, or null. */
    public <T> T getCapability(net.minecraftforge.common.capabilities.Capability<T> capability,
            net.minecraft.util.EnumFacing facing) {
        return capabilities == null ? null : capabilities.getCapability(capability, facing);
    }

    /** areItemStacksEqual */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a.func_190926_b() || b.func_190926_b()) {
            return a.func_190926_b() && b.func_190926_b();
        }
        return a.item == b.item && a.count == b.count && a.meta == b.meta
                && (a.tag == null ? b.tag == null : a.tag.equals(b.tag));
    }

    @Override
    public String toString() {
        return func_190916_E() + "x" + item + "@" + meta;
    }
}
