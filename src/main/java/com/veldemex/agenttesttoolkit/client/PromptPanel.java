/*
 * Draws a server-sent checkpoint panel and a short-lived notice in one box at the left of the HUD
 * and lets both expire. receive hands each message to apply through func_152344_a, and apply
 * replaces the panel or hides it when the message matches its token. onClientTick counts the
 * notice down and the panel's optional timeout up, and onOverlay wraps the text, asks PanelLayout
 * for a place clear of potion rows, toasts and sidebar, and draws only the rows that fit.
 */
package com.veldemex.agenttesttoolkit.client;

import com.veldemex.agenttesttoolkit.net.PromptPanelMessage;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.potion.PotionEffect;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.lwjgl.opengl.GL11;

/**
 * Renders panels the server sends: a multi-line checkpoint panel with an
 * optional timeout, plus a transient notice - both on the left, below the
 * potion effects and clear of toasts and the sidebar. Read-only (no focus /
 * input).
 */
public final class PromptPanel implements ToolkitChannel.PanelReceiver {

    private static final int PAD = 4;
    private static final int ROW = 10;
    private static final int SUBTITLE_ROWS = 3;
    private static final int BACKGROUND = 0xC0101010;
    private static final int ACCENT = 0xFFFFAA00;

    /**
     * One panel as sent, with ticks counting the unpaused END ticks since it appeared; the lines
     * are copied so later changes to the message's list do not reach the panel.
     */
    private static final class Shown {
        final String token;
        final String label;
        final List<String> lines;
        final int timeoutTicks;
        int ticks;

        Shown(PromptPanelMessage message) {
            this.token = message.getToken();
            this.label = message.getLabel();
            this.lines = new ArrayList<>(message.getLines());
            this.timeoutTicks = message.getTimeoutTicks();
        }
    }

    private Shown shown;
    private String notice;
    private int noticeTicks;

    @Override
    public void receive(final PromptPanelMessage message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            @Override
            public void run() {
                apply(message);
            }
        });
    }

    void showNotice(String text, int ticks) {
        notice = text;
        noticeTicks = ticks;
    }

    void clearNotice() {
        notice = null;
        noticeTicks = 0;
    }

    String checkpointLabel() {
        return shown == null ? null : shown.label;
    }

    String noticeText() {
        return notice;
    }

    void apply(PromptPanelMessage message) {
        // A show message always replaces the panel; a hide message clears it only when hides
        // accepts the current token, otherwise the panel stays.
        if (message.isShow()) {
            shown = new Shown(message);
        } else if (shown != null && message.hides(shown.token)) {
            shown = null;
        }
    }

    /** Count down the optional timeout. Stop while paused. */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // When field_71441_e is null the notice goes at once; otherwise noticeTicks drops by one,
        // so a notice shown for 40 ticks is cleared on the 40th END tick and one shown for 0 or
        // fewer on the next.
        if (notice != null && (mc.field_71441_e == null || --noticeTicks <= 0)) {
            clearNotice();
        }
        if (shown == null) {
            return;
        }
        if (mc.field_71441_e == null) {
            shown = null;   // the world ended
            return;
        }
        // While func_147113_T is true the timeout neither advances nor expires.
        if (mc.func_147113_T()) {
            return;
        }
        shown.ticks++;
        // A timeout of 0 or less never expires; with 100 the panel goes on the 100th counted tick.
        if (shown.timeoutTicks > 0 && shown.ticks >= shown.timeoutTicks) {
            shown = null;
        }
    }

    /** A disconnect ends the world; drop the prompt and any notice. */
    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(new Runnable() {
            @Override
            public void run() {
                shown = null;
                clearNotice();
            }
        });
    }

    /** Draws the panel on the left, placed clear of the potion-effect rows,
     *  the visible toasts and the scoreboard sidebar. */
    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Each field is read once, so the checks and the drawing below use the same values even if
        // a tick clears one meanwhile.
        Shown current = shown;
        String currentNotice = notice;
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || (current == null && currentNotice == null)) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        ScaledResolution resolution = event.getResolution();
        int screenWidth = resolution.func_78326_a();
        int screenHeight = resolution.func_78328_b();
        FontRenderer font = mc.field_71466_p;
        int textWidth = Math.max(0, PanelLayout.maxWidth(screenWidth) - PAD * 2 - 2);

        List<String> rows = new ArrayList<>();
        if (current != null) {
            // The label is wrapped with its bold code in place, and every piece is prefixed with
            // gold and bold codes, so continuation pieces are drawn like the first.
            for (String part : font.func_78271_c(TextFormatting.BOLD + current.label, textWidth)) {
                rows.add(TextFormatting.GOLD + "" + TextFormatting.BOLD + part);
            }
            for (String line : current.lines) {
                rows.addAll(font.func_78271_c(line, textWidth));
            }
        }
        if (currentNotice != null) {
            for (String part : font.func_78271_c(currentNotice, textWidth)) {
                rows.add(TextFormatting.RED + part);
            }
        }
        int wrapWidth = 0;
        for (String row : rows) {
            wrapWidth = Math.max(wrapWidth, font.func_78256_a(row));
        }

        int width = wrapWidth + PAD * 2 + 2;   // accent bar inset
        // The box fits the widest wrapped row rather than textWidth; three rows give a height of 3
        // * 10 + 8 - 1 = 37.
        int height = rows.size() * ROW + PAD * 2 - 1;
        // With field_186717_N set, the lowest usable y is 55 above the screen's bottom; otherwise
        // the whole height is available.
        int bottom = mc.field_71474_y.field_186717_N ? screenHeight - 30 - 5 - 20 : screenHeight;
        PanelLayout.Rect rect = PanelLayout.place(screenWidth, screenHeight, width, height,
                potionRowsBottom(mc), PanelLayout.toastRows(ToastHide.visibleSlots(mc)), bottom,
                sidebar(mc, font, screenWidth, screenHeight));
        if (rect.width <= 0 || rect.height <= 0) {
            return;   // no room to place it safely
        }

        // Blend is switched on for the drawing and afterwards set back to whatever glIsEnabled
        // reported, so later HUD drawing keeps its state.
        boolean restoreBlend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);   // the HUD tint must not bleed into text
        Gui.func_73734_a(rect.x, rect.y, rect.right(), rect.bottom(), BACKGROUND);
        Gui.func_73734_a(rect.x, rect.y, rect.x + 2, rect.bottom(), ACCENT);
        // Draw only the rows that fit, so clamping to the screen can never bleed
        // text off the bottom.
        int fits = Math.max(1, (rect.height - PAD * 2 + 1) / ROW);
        int y = rect.y + PAD;
        // A 37-pixel box holds (37 - 8 + 1) / 10 = 3 rows, a box shrunk to 27 holds 2, and at
        // least one row is always drawn.
        for (int i = 0; i < rows.size() && i < fits; i++) {
            font.func_175063_a(rows.get(i), rect.x + PAD + 2, y, 0xFFFFFF);
            y += ROW;
        }
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        if (restoreBlend) {
            GlStateManager.func_179147_l();
        } else {
            GlStateManager.func_179084_k();
        }
    }

    /**
     * How far down the potion-effect icons reach: the harmful row if any
     * harmful effect shows, else the beneficial row if any shows, else 0;
     * shifted down in demo mode.
     */
    private static int potionRowsBottom(Minecraft mc) {
        boolean beneficial = false;
        boolean harmful = false;
        // Only effects for which both shouldRenderHUD and func_188418_e hold count; func_188408_i
        // sorts each into the beneficial or harmful row.
        for (PotionEffect effect : mc.field_71439_g.func_70651_bq()) {
            if (effect.func_188419_a().shouldRenderHUD(effect) && effect.func_188418_e()) {
                if (effect.func_188419_a().func_188408_i()) {
                    beneficial = true;
                } else {
                    harmful = true;
                }
            }
        }
        // A harmful effect in demo mode gives 51 + 15 = 66; a beneficial one alone outside demo
        // mode gives 25.
        int demo = mc.func_71355_q() ? 15 : 0;
        return harmful ? 51 + demo : beneficial ? 25 + demo : 0;
    }

    /** The vanilla sidebar's box, mirroring {@code GuiIngame#renderScoreboard},
     *  so the panel can clear whatever scoreboard the server shows; null when
     *  no sidebar objective is shown. */
    private static PanelLayout.Rect sidebar(Minecraft mc, FontRenderer font, int screenWidth,
                                            int screenHeight) {
        if (mc.field_71441_e == null) {
            return null;
        }
        Scoreboard scoreboard = mc.field_71441_e.func_96441_U();
        ScoreObjective objective = null;
        // If the player's team has a func_178775_l index of 0 or more, the objective at slot 3
        // plus that index is tried first; slot 1 applies only when that yields none.
        ScorePlayerTeam team = scoreboard.func_96509_i(mc.field_71439_g.func_70005_c_());
        if (team != null && team.func_178775_l().func_175746_b() >= 0) {
            objective = scoreboard.func_96539_a(3 + team.func_178775_l().func_175746_b());
        }
        if (objective == null) {
            objective = scoreboard.func_96539_a(1);
        }
        if (objective == null) {
            return null;
        }

        List<Score> scores = new ArrayList<>();
        Collection<Score> sorted = scoreboard.func_96534_i(objective);
        for (Score score : sorted) {
            if (score.func_96653_e() != null && !score.func_96653_e().startsWith("#")) {
                scores.add(score);
            }
        }
        // Only the last 15 remaining entries, in func_96534_i's order, are kept.
        if (scores.size() > 15) {
            scores = scores.subList(scores.size() - 15, scores.size());
        }
        // The width is the widest of func_96678_d's text and every name: score row, as the font
        // measures them.
        int width = font.func_78256_a(objective.func_96678_d());
        for (Score score : scores) {
            String row = ScorePlayerTeam.func_96667_a(
                    scoreboard.func_96509_i(score.func_96653_e()), score.func_96653_e())
                    + ": " + TextFormatting.RED + score.func_96652_c();
            width = Math.max(width, font.func_78256_a(row));
        }
        int boxHeight = scores.size() * font.field_78288_b;
        // With 3 scores, a font height of 9 and a screen 240 high, the box runs from 129 - 27 - 9
        // - 1 = 92 down to 120 + 27 / 3 = 129.
        int boxBottom = screenHeight / 2 + boxHeight / 3;
        int boxTop = boxBottom - boxHeight - font.field_78288_b - 1;
        // The rectangle starts width plus 5 pixels left of the edge and is width plus 4 wide, so
        // its right side sits at screenWidth - 1.
        int boxX = screenWidth - width - 3 - 2;
        return new PanelLayout.Rect(boxX, boxTop, screenWidth - 1 - boxX, boxBottom - boxTop);
    }
}
