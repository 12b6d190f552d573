package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Turns the game's tutorial off, once, on the first client tick with the main
 * menu showing, when the config asks for it, and logs the step it was on.
 */
public final class TutorialDismiss {

    private boolean handled;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so each tick is looked at once, not twice.
        if (handled || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Ticks before the main menu shows are skipped without marking anything.
        if (!(mc.field_71462_r instanceof GuiMainMenu)) {
            return;
        }
        // Set before the config check, so the config is read once and later returns to the main
        // menu do nothing.
        handled = true;
        if (!ToolkitConfigLoader.get().isClientDismissTutorial()) {
            return;
        }
        TutorialSteps was = mc.field_71474_y.field_193631_S;
        if (was == TutorialSteps.NONE) {
            // Already off: nothing is done, so nothing is logged.
            return;
        }
        mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
        // The step was read before the change, so the log holds the step the tutorial was on.
        ToolkitLog.write(LogRecord.of(EventType.ENVIRONMENT)
                .add("side", "CLIENT")
                .add("tutorialDismissed", true)
                .add("tutorialWas", was.func_193308_a()));
    }
}
