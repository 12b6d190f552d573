// Stand-in for Minecraft 1.12.2's GuiIngame: the in-game overlay's chat and the text above the hotbar.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.util.text.ITextComponent;

/**
 * Prints titles and hotbar text to the output, unlike Minecraft's, which draws them.
 */
public class GuiIngame {
    private final GuiNewChat chat;
    private final Consumer<String> output;
    private String overlayMessage = "";

    public GuiIngame(Consumer<String> output) {
        this.output = output;
        this.chat = new GuiNewChat(output);
    }

    /** getChatGUI */
    public GuiNewChat func_146158_b() {
        return chat;
    }

    /** displayTitle: the title or subtitle in the middle of the screen, printed as the player sees it. */
    public void displayTitle(String kind, ITextComponent component) {
        output.accept("(" + kind + ") " + component.func_150260_c());
    }

    /** setOverlayMessage: the text above the hotbar, printed as the player sees it. */
    public void setOverlayMessage(ITextComponent component) {
        overlayMessage = component.func_150260_c();
        output.accept(overlayMessage);
    }
}
