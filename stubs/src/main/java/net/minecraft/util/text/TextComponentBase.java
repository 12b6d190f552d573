// Stand-in for Minecraft 1.12.2's TextComponentBase: only the members this mod calls.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextComponentBase implements ITextComponent {
    private final List<ITextComponent> siblings = new ArrayList<ITextComponent>();
    private Style style = new Style();

    @Override
    public Style func_150256_b() {
        return style;
    }

    @Override
    public ITextComponent func_150257_a(ITextComponent sibling) {
        // The sibling's style does not inherit this one's here, so its formatted text lacks the
        // parent's colour; in the game it inherits.
        siblings.add(sibling);
        return this;
    }

    @Override
    public ITextComponent func_150258_a(String text) {
        return func_150257_a(new TextComponentString(text));
    }

    @Override
    public List<ITextComponent> func_150253_a() {
        return siblings;
    }

    @Override
    public String func_150260_c() {
        StringBuilder out = new StringBuilder(func_150261_e());
        for (ITextComponent sibling : siblings) {
            out.append(sibling.func_150260_c());
        }
        return out.toString();
    }

    @Override
    public String func_150254_d() {
        StringBuilder out = new StringBuilder(style.prefix()).append(func_150261_e());
        for (ITextComponent sibling : siblings) {
            out.append(sibling.func_150254_d());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return func_150260_c();
    }
}
