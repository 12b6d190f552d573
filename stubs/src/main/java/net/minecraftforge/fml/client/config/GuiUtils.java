// Stand-in for Forge 1.12.2's GuiUtils: drawing a tooltip. Before a tooltip is drawn, RenderTooltipEvent.Pre goes
// out with its lines and the stack named by preItemToolTip; a cancelled tooltip is not drawn (and the stand-in
// only measures what it draws).
package net.minecraftforge.fml.client.config;

import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;

public class GuiUtils {
    private static ItemStack cachedTooltipStack = ItemStack.field_190927_a;

    /** The stack the next tooltip belongs to. */
    public static void preItemToolTip(ItemStack stack) {
        cachedTooltipStack = stack;
    }

    /** The tooltip is done; later tooltips belong to no stack until named again. */
    public static void postItemToolTip() {
        cachedTooltipStack = ItemStack.field_190927_a;
    }

    /** drawHoveringText: the lines in a box by the pointer, wrapped to maxTextWidth when it is positive. */
    public static void drawHoveringText(List<String> textLines, int mouseX, int mouseY, int screenWidth,
            int screenHeight, int maxTextWidth, FontRenderer font) {
        if (textLines.isEmpty()) {
            return;
        }
        // The event carries only the stack and lines here; Forge's also carries position, screen
        // size, width and font, which handlers may change.
        RenderTooltipEvent.Pre event = new RenderTooltipEvent.Pre(cachedTooltipStack, textLines);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        for (String line : event.getLines()) {
            if (maxTextWidth > 0) {
                font.func_78271_c(line, maxTextWidth);
            } else {
                font.func_78256_a(line);
            }
        }
    }
}
