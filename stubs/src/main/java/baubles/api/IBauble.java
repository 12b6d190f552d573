// Stand-in for the Baubles API's IBauble: what a bauble item is (its type) and does when put on or taken off.
package baubles.api;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;

public interface IBauble {

    /** The kind of bauble the stack is, which decides the slots it fits. */
    BaubleType getBaubleType(ItemStack stack);

    /** Called when the stack is put in a bauble slot of the wearer. */
    void onEquipped(ItemStack stack, EntityLivingBase wearer);

    /** Called when the stack is taken out of a bauble slot of the wearer. */
    void onUnequipped(ItemStack stack, EntityLivingBase wearer);
}
