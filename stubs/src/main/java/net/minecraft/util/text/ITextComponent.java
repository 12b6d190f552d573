// Stand-in for Minecraft 1.12.2's ITextComponent: only the members this mod calls.
package net.minecraft.util.text;

import java.util.List;

public interface ITextComponent {
    /** getStyle */
    Style func_150256_b();

    /** appendSibling */
    ITextComponent func_150257_a(ITextComponent sibling);

    /** appendText */
    ITextComponent func_150258_a(String text);

    /** getSiblings */
    List<ITextComponent> func_150253_a();

    /** getUnformattedComponentText: this component's own text. */
    String func_150261_e();

    /** getUnformattedText: own text and siblings' without formatting. */
    String func_150260_c();

    /** getFormattedText */
    String func_150254_d();
}
