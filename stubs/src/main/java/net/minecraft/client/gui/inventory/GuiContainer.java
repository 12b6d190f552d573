// Stand-in for Minecraft 1.12.2's GuiContainer: a screen over a container's slots, centred on the screen. A click
// on a slot (shift: moving it across, a hotbar key over a slot: swapping it with that hotbar slot) runs on the
// client's container and, through a click packet, on the server's; the tooltip of the slot under the pointer is
// drawn on request.
package net.minecraft.client.gui.inventory;

import java.io.IOException;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketClickWindow;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;

public abstract class GuiContainer extends GuiScreen {
    /** INVENTORY_BACKGROUND */
    protected static final ResourceLocation field_147001_a = new ResourceLocation("textures/gui/container/inventory.png");

    /** inventorySlots */
    public Container field_147002_h;
    /** xSize */
    protected int field_146999_f = 176;
    /** ySize */
    protected int field_147000_g = 166;
    /** guiLeft */
    protected int field_147003_i;
    /** guiTop */
    protected int field_147009_r;
    /** hoveredSlot: the slot under the pointer at the last draw */
    private Slot field_147006_u;

    public GuiContainer(Container container) {
        this.field_147002_h = container;
    }

    /** The container sits in the middle of the screen. */
    @Override
    public void setWorldAndResolution(Minecraft mc, int width, int height) {
        super.setWorldAndResolution(mc, width, height);
        // Set after initGui here, so a subclass's initGui sees the old guiLeft and guiTop;
        // Minecraft's sets them in initGui.
        field_147003_i = (width - field_146999_f) / 2;
        field_147009_r = (height - field_147000_g) / 2;
    }

    public int getGuiLeft() {
        return field_147003_i;
    }

    public int getGuiTop() {
        return field_147009_r;
    }

    /** drawScreen: the background, then the slot under the pointer is noted, then the foreground. */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146976_a(partialTicks, mouseX, mouseY);
        super.func_73863_a(mouseX, mouseY, partialTicks);
        field_147006_u = slotAt(mouseX, mouseY);
        // Given relative to the container's corner; Minecraft's passes the screen coordinates
        // unchanged.
        func_146979_b(mouseX - field_147003_i, mouseY - field_147009_r);
    }

    /** drawGuiContainerForegroundLayer */
    protected void func_146979_b(int mouseX, int mouseY) {
    }

    /** drawGuiContainerBackgroundLayer */
    protected abstract void func_146976_a(float partialTicks, int mouseX, int mouseY);

    /** renderHoveredToolTip: the tooltip of the slot under the pointer, when nothing is on the pointer. */
    protected void func_191948_b(int mouseX, int mouseY) {
        if (field_146297_k.field_71439_g.field_71071_by.func_70445_o().func_190926_b() && field_147006_u != null
                && !field_147006_u.func_75211_c().func_190926_b()) {
            func_146285_a(field_147006_u.func_75211_c(), mouseX, mouseY);
        }
    }

    /** The slot whose 16 x 16 square holds the point, or null. */
    private Slot slotAt(int mouseX, int mouseY) {
        for (Slot slot : field_147002_h.field_75151_b) {
            int x = mouseX - field_147003_i - slot.field_75223_e;
            int y = mouseY - field_147009_r - slot.field_75221_f;
            if (slot.func_111238_b() && x >= -1 && x < 17 && y >= -1 && y < 17) {
                return slot;
            }
        }
        return null;
    }

    /** mouseClicked: a click on a slot, or outside the container (throwing what is on the pointer). */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.func_73864_a(mouseX, mouseY, mouseButton);
        Slot slot = slotAt(mouseX, mouseY);
        boolean outside = mouseX < field_147003_i || mouseY < field_147009_r
                || mouseX >= field_147003_i + field_146999_f || mouseY >= field_147009_r + field_147000_g;
        int slotId = slot != null ? slot.field_75222_d : outside ? -999 : -1;
        // Minecraft's also clones with pick-block, collects on double clicks and spreads dragged
        // stacks; this stub does none of these.
        if (slotId == -1 || mouseButton > 1) {
            return;
        }
        boolean shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        func_184098_a(slot, slotId, mouseButton, shift && slot != null ? ClickType.QUICK_MOVE : ClickType.PICKUP);
    }

    /** mouseReleased */
    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
    }

    /** handleMouseClick: the click runs here and on the server. */
    protected void func_184098_a(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = slot.field_75222_d;
        }
        // Runs on this container and sends no window id, transaction number or resulting stack,
        // unlike Minecraft's windowClick.
        field_147002_h.func_184996_a(slotId, mouseButton, type, field_146297_k.field_71439_g);
        if (field_146297_k.func_147114_u() != null) {
            field_146297_k.func_147114_u().func_147297_a(new CPacketClickWindow(slotId, mouseButton, type));
        }
    }

    /** keyTyped: Escape or the inventory key closes; a hotbar key over a slot swaps it with that hotbar slot. */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE || keyCode == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) {
            field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // There is no empty-pointer check here; Minecraft's swaps only when nothing is on the
        // pointer.
        for (int i = 0; i < 9 && field_147006_u != null; i++) {
            if (keyCode == field_146297_k.field_71474_y.field_151456_ac[i].func_151463_i()) {
                func_184098_a(field_147006_u, field_147006_u.field_75222_d, i, ClickType.SWAP);
                return;
            }
        }
    }

    /** A container does not pause the game. */
    @Override
    public boolean func_73868_f() {
        return false;
    }

    /** onGuiClosed: what was left on the pointer is thrown out. */
    @Override
    public void onGuiClosed() {
        ItemStack cursor = field_146297_k.field_71439_g == null ? ItemStack.field_190927_a
                : field_146297_k.field_71439_g.field_71071_by.func_70445_o();
        // Minecraft's calls the container's onContainerClosed instead of clicking outside.
        if (!cursor.func_190926_b()) {
            func_184098_a(null, -999, 0, ClickType.PICKUP);
        }
    }
}
