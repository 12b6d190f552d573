package com.veldemex.agenttesttoolkit.client;

import net.minecraft.client.gui.GuiScreen;

/**
 * A plain screen shown while the client leaves a world. It pauses the game and
 * draws a single "Leaving..." line; it carries no other behavior.
 */
public final class LeavePauseScreen extends GuiScreen {

    private static final String TEXT = "Leaving...";

    @Override
    public boolean func_73868_f() {
        return true;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        // Centred on half the width, drawn 4 above the vertical middle, in white.
        func_73732_a(field_146289_q, TEXT, field_146294_l / 2, field_146295_m / 2 - 4, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
