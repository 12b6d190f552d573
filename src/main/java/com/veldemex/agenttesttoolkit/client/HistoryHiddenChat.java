package com.veldemex.agenttesttoolkit.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiChat;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.client.ClientCommandHandler;

/**
 * A chat screen that also draws the Tab completion candidates in a box above the input line, and ignores
 * hovering and clicking on chat components.
 */
public final class HistoryHiddenChat extends GuiChat {

    /** The Tab key code, and the row height and background colour of the suggestion box. */
    private static final int TAB = 15;
    private static final int ROW = 10;
    /**
     * The colour is ARGB: half-transparent black.
     */
    private static final int BACKGROUND = 0x80000000;

    /** Whether the last key typed was Tab; only completions asked for by Tab are listed. */
    private boolean tabbed;

    /** The candidates listed for the current line, kept across frames. */
    private final List<String> suggestions = new ArrayList<String>();

    /** @param defaultText the starting input field text; null counts as empty */
    public HistoryHiddenChat(String defaultText) {
        super(defaultText == null ? "" : defaultText);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // The flag is set before super handles the key, so any completions that key produces see
        // it.
        tabbed = keyCode == TAB;
        // any other key clears the listed candidates
        if (!tabbed) {
            suggestions.clear();
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public void func_184072_a(String... newCompletions) {
        // The normal in-line completion still happens; the list is only added on top.
        super.func_184072_a(newCompletions);

        if (!tabbed) {
            return;
        }
        // collect the client command candidates and the ones handed in
        suggestions.clear();
        // This may be null when no client command completion has run.
        String[] local = ClientCommandHandler.instance.latestAutoComplete;
        if (local != null) {
            addNonEmpty(local);
        }
        addNonEmpty(newCompletions);
        // a single candidate is completed in the input line itself, so there is no list to show
        if (suggestions.size() < 2) {
            suggestions.clear();
        }
    }

    private void addNonEmpty(String[] values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                suggestions.add(value);
            }
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (suggestions.isEmpty()) {
            return;
        }

        // join the candidates with commas and wrap them into rows above the input line
        StringBuilder joined = new StringBuilder();
        for (String suggestion : suggestions) {
            joined.append(joined.length() == 0 ? "" : ", ").append(suggestion);
        }
        // The width is kept at least 1 so very narrow screens never wrap to zero.
        List<String> rows = field_146289_q.func_78271_c(joined.toString(), Math.max(1, field_146294_l - 8));
        int bottom = field_146295_m - 14;
        // For example, a height of 240 with 2 rows gives bottom 226 and top 204, so the text
        // starts at 206 and then 216.
        int top = bottom - rows.size() * ROW - 2;
        func_73734_a(2, top, field_146294_l - 2, bottom, BACKGROUND);
        int y = top + 2;
        for (String row : rows) {
            field_146289_q.func_175063_a(row, 4.0F, y, 0xFFFFFF);
            y += ROW;
        }
    }

    /** Hovering over a chat component draws nothing. */
    @Override
    protected void func_175272_a(ITextComponent component, int x, int y) {
    }

    /** Clicking a chat component does nothing. */
    @Override
    public boolean func_175276_a(ITextComponent component) {
        return false;
    }
}
