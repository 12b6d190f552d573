// Stand-in for Minecraft 1.12.2's Style: only the members this mod calls.
package net.minecraft.util.text;

public class Style {
    private TextFormatting color;
    private boolean bold;
    private boolean italic;

    /** setColor */
    public Style func_150238_a(TextFormatting color) {
        this.color = color;
        return this;
    }

    /** setBold */
    public Style func_150227_a(boolean bold) {
        this.bold = bold;
        return this;
    }

    /** setItalic */
    public Style func_150217_b(boolean italic) {
        this.italic = italic;
        return this;
    }

    /** getColor */
    public TextFormatting func_150215_a() {
        return color;
    }

    String prefix() {
        return (color == null ? "" : color.toString()) + (bold ? TextFormatting.BOLD : "") + (italic ? TextFormatting.ITALIC : "");
    }
}
