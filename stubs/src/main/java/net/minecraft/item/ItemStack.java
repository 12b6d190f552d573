// Stand-in for Minecraft 1.12.2's ItemStack: only the members this mod calls.
package net.minecraft.item;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack field_190927_a = new ItemStack((Item) null, 0, 0);

    private final Item item;
    private int count;
    private final int meta;
    /** Forge's capabilities of the stack, given by its item. */
    private final net.minecraftforge.common.capabilities.ICapabilityProvider capabilities;

    public ItemStack(Item item, int count, int meta) {
        this.item = item;
        this.count = count;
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

    /** copy */
    public ItemStack func_77946_l() {
        return func_190926_b() ? field_190927_a : new ItemStack(item, count, meta);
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
        return a.item == b.item && a.count == b.count && a.meta == b.meta;
    }

    @Override
    public String toString() {
        return func_190916_E() + "x" + item + "@" + meta;
    }
}
