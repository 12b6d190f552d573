// Stand-in for Minecraft 1.12.2's FontRenderer: measures text with a fixed width per character (formatting
// codes take none) and wraps it to a width; drawing measures and keeps the text drawn, since the stand-in has
// no renderer.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class FontRenderer {
    /** Width of every character, in scaled pixels. */
    static final int CHAR_WIDTH = 6;

    /** FONT_HEIGHT */
    public int field_78288_b = 9;

    private final List<String> drawn = new ArrayList<String>();

    /** getStringWidth */
    public int func_78256_a(String text) {
        if (text == null) {
            return 0;
        }
        // Every visible character counts the same here, whereas the game's getStringWidth uses
        // each glyph's own width and adds one pixel per character while bold is on.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                width += CHAR_WIDTH;
            }
        }
        return width;
    }

    /** drawString: returns the x where the text ends. */
    public int func_78276_b(String text, int x, int y, int color) {
        drawn.add(text.replaceAll("\u00a7.", ""));
        return x + func_78256_a(text);
    }

    /** drawStringWithShadow: returns the x where the text ends. */
    public int func_175063_a(String text, float x, float y, int color) {
        drawn.add(text.replaceAll("\u00a7.", ""));
        return (int) x + func_78256_a(text) + 1;
    }

    /** The text drawn since the last call, without formatting codes; it is forgotten. */
    public List<String> takeDrawn() {
        List<String> taken = new ArrayList<String>(drawn);
        drawn.clear();
        return taken;
    }

    /**
     * listFormattedStringToWidth: the text wrapped into lines no wider than the width, breaking at spaces
     * (inside a word that is too long), each new line starting with the formatting codes in force.
     */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<String>();
        for (String paragraph : text.split("\n", -1)) {
            String line = paragraph;
            while (true) {
                int cut = cut(line, width);
                if (cut >= line.length()) {
                    lines.add(line);
                    break;
                }
                // Each line keeps at least one character, so a width too small for any still ends.
                int least = firstCharEnd(line);
                int space = line.lastIndexOf(' ', cut);
                int end = space >= least ? space : Math.max(cut, least);
                String head = line.substring(0, end);
                lines.add(head);
                String rest = line.substring(end).replaceFirst("^ ", "");
                if (rest.isEmpty()) {
                    break;
                }
                line = formatting(head) + rest;
            }
        }
        return lines;
    }

    /** The index just after the line's first character that is not a formatting code. */
    private static int firstCharEnd(String line) {
        int i = 0;
        while (i + 1 < line.length() && line.charAt(i) == '\u00a7') {
            i += 2;
        }
        return Math.min(i + 1, line.length());
    }

    /** How many characters of the line fit in the width. */
    private int cut(String line, int width) {
        int used = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\u00a7' && i + 1 < line.length()) {
                i++;
                continue;
            }
            used += CHAR_WIDTH;
            if (used > width) {
                return i;
            }
        }
        return line.length();
    }

    /** The formatting codes in force at the end of the text: the last colour (or reset) and the styles after it. */
    private static String formatting(String text) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                char code = Character.toLowerCase(text.charAt(i + 1));
                if ("0123456789abcdefr".indexOf(code) >= 0) {
                    codes.setLength(0);
                }
                if (code != 'r') {
                    codes.append('\u00a7').append(code);
                }
                i++;
            }
        }
        return codes.toString();
    }
}
