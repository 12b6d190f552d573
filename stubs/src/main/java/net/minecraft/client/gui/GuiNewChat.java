// Stand-in for Minecraft 1.12.2's GuiNewChat: the chat lines the player has received, each also printed to
// the launcher's output.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.text.ITextComponent;

public class GuiNewChat {
    private final List<ITextComponent> lines = new ArrayList<ITextComponent>();
    private final Consumer<String> output;

    public GuiNewChat(Consumer<String> output) {
        this.output = output;
    }

    /** printChatMessage */
    public void func_146227_a(ITextComponent component) {
        // Unbounded here; Minecraft's keeps at most 100 chat lines.
        lines.add(component);
        output.accept(component.func_150260_c());
    }
}
