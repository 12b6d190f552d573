// Stand-in for Minecraft 1.12.2's Tutorial: the client's tutorial, whose step is kept in the options.
package net.minecraft.client.tutorial;

import net.minecraft.client.Minecraft;

public class Tutorial {
    private final Minecraft mc;

    public Tutorial(Minecraft mc) {
        this.mc = mc;
    }

    /** setStep: the step is saved in the options. */
    public void func_193292_a(TutorialSteps step) {
        mc.field_71474_y.field_193631_S = step;
        mc.field_71474_y.saveOptions();
    }
}
