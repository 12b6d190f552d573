// Stand-in for Minecraft 1.12.2's PropertyBool: a block property that is true or false.
package net.minecraft.block.properties;

import java.util.Arrays;
import java.util.Collection;

/**
 * Minecraft's PropertyBool equals any PropertyBool of the same name; this stub's equals only
 * itself.
 */
public class PropertyBool implements IProperty<Boolean> {
    private final String name;

    protected PropertyBool(String name) {
        this.name = name;
    }

    /** create */
    public static PropertyBool func_177716_a(String name) {
        return new PropertyBool(name);
    }

    @Override
    public String func_177701_a() {
        return name;
    }

    @Override
    public Collection<Boolean> func_177700_c() {
        return Arrays.asList(Boolean.FALSE, Boolean.TRUE);
    }

    @Override
    public Class<Boolean> func_177699_b() {
        return Boolean.class;
    }

    @Override
    public String func_177702_a(Boolean value) {
        return value.toString();
    }
}
