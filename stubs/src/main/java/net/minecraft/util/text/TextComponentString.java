// Stand-in for Minecraft 1.12.2's TextComponentString: only the members this mod calls.
package net.minecraft.util.text;

public class TextComponentString extends TextComponentBase {
    private final String text;

    public TextComponentString(String text) {
        this.text = text;
    }

    /** getText */
    public String func_150265_g() {
        return text;
    }

    @Override
    public String func_150261_e() {
        return text;
    }
}
