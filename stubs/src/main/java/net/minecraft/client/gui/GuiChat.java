// Stand-in for Minecraft 1.12.2's GuiChat: the chat screen, opened with its starting input text in its focused
// input line. Typed characters go into the line, Enter sends it (a command when it begins with a slash) and
// closes the screen, Escape closes it.
package net.minecraft.client.gui;

import java.io.IOException;

import org.lwjgl.input.Keyboard;

public class GuiChat extends GuiScreen {
    /** defaultInputFieldText */
    private String field_146409_v = "";
    /** inputField */
    protected GuiTextField field_146415_a;

    public GuiChat() {
    }

    public GuiChat(String defaultText) {
        field_146409_v = defaultText;
    }

    @Override
    public void func_73866_w_() {
        // Minecraft's caps the line at 256 characters; there is no cap here.
        field_146415_a = new GuiTextField();
        field_146415_a.func_146195_b(true);
        field_146415_a.func_146180_a(field_146409_v);
    }

    /** keyTyped: Enter sends the line, Escape closes, anything else goes into the line. */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        } else if (keyCode == Keyboard.KEY_RETURN) {
            String message = field_146415_a.func_146179_b().trim();
            if (!message.isEmpty()) {
                // Goes straight to the player; Minecraft's also records sent history, and Forge
                // tries client commands first.
                field_146297_k.field_71439_g.func_71165_d(message);
            }
            field_146297_k.func_147108_a(null);
        } else {
            field_146415_a.func_146201_a(typedChar, keyCode);
        }
    }

    /** setCompletions: the server's completions for the input line (none to complete in the stand-in). */
    public void func_184072_a(String... newCompletions) {
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
