// Stand-in for Minecraft 1.12.2's PropertyInteger: a block property over a range of whole numbers.
package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PropertyInteger implements IProperty<Integer> {
    private final String name;
    private final List<Integer> values = new ArrayList<Integer>();

    /**
     * Minecraft throws for a negative min or a max not above min; this stub accepts any range.
     */
    protected PropertyInteger(String name, int min, int max) {
        this.name = name;
        for (int value = min; value <= max; value++) {
            values.add(value);
        }
    }

    /** create */
    public static PropertyInteger func_177719_a(String name, int min, int max) {
        return new PropertyInteger(name, min, max);
    }

    @Override
    public String func_177701_a() {
        return name;
    }

    @Override
    public Collection<Integer> func_177700_c() {
        return Collections.unmodifiableList(values);
    }

    @Override
    public Class<Integer> func_177699_b() {
        return Integer.class;
    }

    @Override
    public String func_177702_a(Integer value) {
        return value.toString();
    }
}
