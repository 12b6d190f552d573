// Stand-in for the Baubles API's BaublesCapabilities: the capability under which an item stack is a bauble.
package baubles.api.cap;

import baubles.api.IBauble;

import net.minecraftforge.common.capabilities.Capability;

public class BaublesCapabilities {
    public static final Capability<IBauble> CAPABILITY_ITEM_BAUBLE = new Capability<IBauble>("baubles:item_bauble");
}
