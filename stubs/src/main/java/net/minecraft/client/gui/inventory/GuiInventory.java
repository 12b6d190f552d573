// Stand-in for Minecraft 1.12.2's GuiInventory: the player's own inventory screen, opened with the inventory key.
package net.minecraft.client.gui.inventory;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;

/**
 * There is no recipe book here, and no switch to the creative inventory, which Minecraft's makes
 * in creative mode.
 */
public class GuiInventory extends GuiContainer {
    public GuiInventory(EntityPlayer player) {
        super(player.field_71069_bz);
    }

    /** drawScreen: the container, then the tooltip of the slot under the pointer. */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        func_191948_b(mouseX, mouseY);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        field_146297_k.func_110434_K().func_110577_a(field_147001_a);
        func_73729_b(field_147003_i, field_147009_r, 0, 0, field_146999_f, field_147000_g);
    }

    /** drawEntityOnScreen: the entity drawn at a place of the screen (nothing to draw on in the stand-in). */
    public static void func_147046_a(int x, int y, int scale, float mouseX, float mouseY, EntityLivingBase entity) {
    }
}
