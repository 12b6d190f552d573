// Stand-in for a Baubles item: one of a bauble type, which tells its wearer when it is put on or taken off.
package baubles.common;

import baubles.api.BaubleType;
import baubles.api.IBauble;
import baubles.api.cap.BaublesCapabilities;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

public class ItemBauble extends Item implements IBauble {
    private final BaubleType type;

    public ItemBauble(BaubleType type) {
        this.type = type;
        func_77625_d(1);
    }

    @Override
    public BaubleType getBaubleType(ItemStack stack) {
        return type;
    }

    @Override
    public void onEquipped(ItemStack stack, EntityLivingBase wearer) {
        tell(wearer, "put on");
    }

    @Override
    public void onUnequipped(ItemStack stack, EntityLivingBase wearer) {
        tell(wearer, "took off");
    }

    private void tell(EntityLivingBase wearer, String what) {
        if (wearer instanceof EntityPlayer) {
            ((EntityPlayer) wearer).func_146105_b(new TextComponentString(
                    wearer.func_70005_c_() + " " + what + " " + getRegistryName() + "."), true);
        }
    }

    /** Each stack of this item is a bauble under the bauble capability. */
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, NBTTagCompound nbt) {
        return new ICapabilityProvider() {
            @Override
            public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
                return capability == BaublesCapabilities.CAPABILITY_ITEM_BAUBLE
                        ? BaublesCapabilities.CAPABILITY_ITEM_BAUBLE.<T>cast(ItemBauble.this) : null;
            }
        };
    }
}
