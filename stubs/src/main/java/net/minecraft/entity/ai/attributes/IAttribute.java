// Stand-in for Minecraft 1.12.2's IAttribute: only the members this mod calls.
package net.minecraft.entity.ai.attributes;

public interface IAttribute {

    /** getName, e.g. "generic.maxHealth" */
    String func_111108_a();

    /** getDefaultValue */
    double func_111110_b();

    /** clampValue: the value held within the attribute's range. */
    double func_111109_a(double value);
}
