// Stand-in for Minecraft 1.12.2's GuiChat: the chat screen, opened with its starting input text. The
// stand-in's chat has no input line: typing does nothing but Escape, which closes it.
package net.minecraft.client.gui;

public class GuiChat extends GuiScreen {
    /** defaultInputFieldText */
    private String field_146409_v = "";

    public GuiChat() {
    }

    public GuiChat(String defaultText) {
        field_146409_v = defaultText;
    }

    /** setCompletions: the server's completions for the input line (none to complete in the stand-in). */
    public void func_184072_a(String... newCompletions) {
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
