// Stand-in for Minecraft 1.12.2's AbstractAttributeMap: an entity's attributes by name.
package net.minecraft.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractAttributeMap {
    private final Map<String, IAttributeInstance> byName = new LinkedHashMap<String, IAttributeInstance>();

    /** registerAttribute */
    public IAttributeInstance func_111150_b(IAttribute attribute) {
        if (byName.containsKey(attribute.func_111108_a())) {
            throw new IllegalArgumentException("Attribute is already registered!");
        }
        IAttributeInstance instance = new ModifiableAttributeInstance(attribute);
        byName.put(attribute.func_111108_a(), instance);
        return instance;
    }

    /** getAttributeInstance */
    public IAttributeInstance func_111151_a(IAttribute attribute) {
        return byName.get(attribute.func_111108_a());
    }

    /** getAttributeInstanceByName: null when the entity has no such attribute. */
    public IAttributeInstance func_111152_a(String name) {
        // The name must match exactly here; the game's map ignores case.
        return byName.get(name);
    }

    /** getAllAttributes */
    public Collection<IAttributeInstance> func_111146_a() {
        return new ArrayList<IAttributeInstance>(byName.values());
    }
}
