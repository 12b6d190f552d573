// Stand-in for Forge 1.12.2's RenderTooltipEvent: a tooltip about to be drawn, with its lines and the stack it
// belongs to (empty when it belongs to none). Pre is cancelable: a cancelled tooltip is not drawn.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderTooltipEvent extends Event {
    private final ItemStack stack;
    private final List<String> lines;

    /**
     * Forge's event also carries the tooltip's position and font renderer; this has neither.
     */
    public RenderTooltipEvent(ItemStack stack, List<String> lines) {
        this.stack = stack;
        this.lines = lines;
    }

    public ItemStack getStack() {
        return stack;
    }

    public List<String> getLines() {
        return lines;
    }

    /** Before the tooltip is drawn. */
    @Cancelable
    public static class Pre extends RenderTooltipEvent {
        public Pre(ItemStack stack, List<String> lines) {
            super(stack, lines);
        }
    }
}
