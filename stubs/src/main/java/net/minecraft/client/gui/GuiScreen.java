// Stand-in for Minecraft 1.12.2's GuiScreen: a screen gets the client, its scaled size and the font when it
// opens, the keys typed while it is open (Escape closes it), the mouse buttons, and a drawScreen call each
// frame. It pauses a single-player game unless it says otherwise.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.client.config.GuiUtils;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    /** mc */
    public Minecraft field_146297_k;
    /** width */
    public int field_146294_l;
    /** height */
    public int field_146295_m;
    /** fontRenderer */
    protected FontRenderer field_146289_q;
    /** buttonList */
    protected List<GuiButton> field_146292_n = new ArrayList<GuiButton>();
    /** eventButton: the mouse button last pressed on the screen, -1 after its release */
    private int field_146287_f = -1;

    /** setWorldAndResolution: the screen opens on the client at the given scaled size. */
    public void setWorldAndResolution(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        // No Forge InitGuiEvent is posted around the clear and initGui here, unlike Forge's
        // GuiScreen, whose Pre event can skip them.
        field_146292_n.clear();
        func_73866_w_();
    }

    /** initGui: the screen lays out its buttons for its size. */
    public void func_73866_w_() {
    }

    /** drawScreen */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    /** keyTyped: Escape closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** mouseClicked: a left click on an enabled, visible button performs its action. */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton != 0) {
            return;
        }
        for (GuiButton button : new ArrayList<GuiButton>(field_146292_n)) {
            if (button.func_146116_c(field_146297_k, mouseX, mouseY)) {
                // There is no press sound, selectedButton or Forge ActionPerformedEvent here;
                // Minecraft's plays the sound, and Forge posts the events around actionPerformed.
                func_146284_a(button);
            }
        }
    }

    /** actionPerformed: what a pressed button does; the plain screen has no buttons. */
    protected void func_146284_a(GuiButton button) throws IOException {
    }

    /** mouseClickMove: the pointer moved with a button held. */
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    /** getItemToolTip: the stack's tooltip lines as this screen shows them, the name in its rarity colour. */
    public List<String> func_191927_a(ItemStack stack) {
        List<String> lines = stack.func_82840_a(field_146297_k.field_71439_g, field_146297_k.field_71474_y.field_82882_x
                ? ITooltipFlag.TooltipFlags.ADVANCED : ITooltipFlag.TooltipFlags.NORMAL);
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, (i == 0 ? stack.func_77973_b().getForgeRarity(stack).getColor() : TextFormatting.GRAY)
                    + lines.get(i));
        }
        return lines;
    }

    /** renderToolTip: the stack's tooltip drawn at the point. */
    protected void func_146285_a(ItemStack stack, int x, int y) {
        FontRenderer font = stack.func_77973_b().getFontRenderer(stack);
        GuiUtils.preItemToolTip(stack);
        GuiUtils.drawHoveringText(func_191927_a(stack), x, y, field_146294_l, field_146295_m, -1,
                font == null ? field_146289_q : font);
        GuiUtils.postItemToolTip();
    }

    /** mouseReleased */
    protected void func_146286_b(int mouseX, int mouseY, int state) {
    }

    /** doesGuiPauseGame */
    public boolean func_73868_f() {
        return true;
    }

    /** drawDefaultBackground: the dimmed backdrop (nothing to draw on in the stand-in). */
    public void func_146276_q_() {
    }

    /** handleComponentHover: the stand-in's chat components carry no hover text. */
    protected void func_175272_a(ITextComponent component, int x, int y) {
    }

    /** handleComponentClick: the stand-in's chat components carry no click action. */
    public boolean func_175276_a(ITextComponent component) {
        // Always false; Minecraft's acts on the component's click event.
        return false;
    }

    /** updateScreen: once a client tick while open. */
    public void updateScreen() {
    }

    /** onGuiClosed */
    public void onGuiClosed() {
    }

    /** The keyboard event just read: a key going down is typed into the screen. */
    public void handleKeyboardInput() throws IOException {
        // Minecraft's also types a printable character that arrives with key code 0, then calls
        // dispatchKeypresses; this stub does neither.
        if (Keyboard.getEventKeyState()) {
            func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
        }
    }

    /**
     * The mouse event just read: a button going down or up at the cursor, in scaled coordinates (the screen keeps
     * the pressed button as its eventButton until it is released), or the pointer moving with it held.
     */
    public void handleMouseInput() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        if (Mouse.getEventButton() < 0) {
            if (field_146287_f != -1) {
                // The time since the click is always 0 here; Minecraft's passes the milliseconds
                // since the button went down.
                func_146273_a(x, y, field_146287_f, 0L);
            }
            return;
        }
        if (Mouse.getEventButtonState()) {
            field_146287_f = Mouse.getEventButton();
            func_73864_a(x, y, Mouse.getEventButton());
        } else {
            field_146287_f = -1;
            func_146286_b(x, y, Mouse.getEventButton());
        }
    }
}
