// Stand-in for Minecraft 1.12.2's FontRenderer: measures text with a fixed width per character (formatting
// codes take none) and wraps it to a width; drawing only measures, since the stand-in has no renderer.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class FontRenderer {
    /** Width of every character, in scaled pixels. */
    static final int CHAR_WIDTH = 6;

    /** FONT_HEIGHT */
    public int field_78288_b = 9;

    /** getStringWidth */
    public int func_78256_a(String text) {
        if (text == null) {
            return 0;
        }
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

    /** drawStringWithShadow: returns the x where the text ends. */
    public int func_175063_a(String text, float x, float y, int color) {
        return (int) x + func_78256_a(text) + 1;
    }

    /**
     * listFormattedStringToWidth: the text wrapped into lines no wider than the width, breaking at spaces
     * (inside a word that is too long), each new line starting with the formatting codes in force.
     */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<String>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            String codes = "";
            while (true) {
                String line = codes + rest;
                int cut = cut(line, width);
                if (cut >= line.length()) {
                    lines.add(line);
                    break;
                }
                int space = line.lastIndexOf(' ', cut);
                int end = space > codes.length() ? space : Math.max(cut, codes.length() + 1);
                String head = line.substring(0, end);
                lines.add(head);
                codes = formatting(head);
                rest = line.substring(end).replaceFirst("^ ", "");
            }
        }
        return lines;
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
