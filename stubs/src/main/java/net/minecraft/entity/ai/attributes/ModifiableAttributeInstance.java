// Stand-in for Minecraft 1.12.2's ModifiableAttributeInstance: a base value and its modifiers.
package net.minecraft.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ModifiableAttributeInstance implements IAttributeInstance {
    private final IAttribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<UUID, AttributeModifier>();
    /**
     * The base is fixed at the attribute's default; the game's instance can change it with
     * setBaseValue.
     */
    private final double baseValue;

    public ModifiableAttributeInstance(IAttribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.func_111110_b();
    }

    @Override
    public IAttribute func_111123_a() {
        return attribute;
    }

    @Override
    public double func_111125_b() {
        return baseValue;
    }

    @Override
    public Collection<AttributeModifier> func_111122_c() {
        return new ArrayList<AttributeModifier>(modifiers.values());
    }

    @Override
    public void func_111121_a(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.func_111167_a())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.func_111167_a(), modifier);
    }

    /** Additions first, then multiples of that sum, then the multipliers of the running total. */
    @Override
    public double func_111126_e() {
        double sum = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.func_111169_c() == 0) {
                sum += modifier.func_111164_d();
            }
        }
        double value = sum;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.func_111169_c() == 1) {
                value += sum * modifier.func_111164_d();
            }
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.func_111169_c() == 2) {
                value *= 1.0D + modifier.func_111164_d();
            }
        }
        return attribute.func_111109_a(value);
    }
}
