// Stand-in for Minecraft 1.12.2's TextComponentTranslation. The stand-in game has no language files,
// so the text is the key followed by its arguments.
package net.minecraft.util.text;

public class TextComponentTranslation extends TextComponentBase {
    private final String key;
    private final Object[] args;

    public TextComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String func_150268_i() {
        return key;
    }

    /** getFormatArgs */
    public Object[] func_150271_j() {
        return args;
    }

    @Override
    public String func_150261_e() {
        StringBuilder out = new StringBuilder(key);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            out.append(i == 0 ? ": " : ", ")
                    .append(arg instanceof ITextComponent ? ((ITextComponent) arg).func_150260_c() : String.valueOf(arg));
        }
        return out.toString();
    }
}
