// Stand-in for Minecraft 1.12.2's IAttributeInstance: only the members this mod calls.
package net.minecraft.entity.ai.attributes;

import java.util.Collection;

public interface IAttributeInstance {

    /** getAttribute */
    IAttribute func_111123_a();

    /** getBaseValue */
    double func_111125_b();

    /** getModifiers */
    Collection<AttributeModifier> func_111122_c();

    /** applyModifier: one modifier per UUID. */
    void func_111121_a(AttributeModifier modifier);

    /** getAttributeValue: the base with every modifier applied, held within the attribute's range. */
    double func_111126_e();
}
