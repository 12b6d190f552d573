// Stand-in for Minecraft 1.12.2's BlockStateContainer: every combination of a block's property
// values as one state, with only the members this mod calls.
package net.minecraft.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

public class BlockStateContainer {
    private final Block block;
    private final List<IProperty<?>> properties;
    private final List<IBlockState> validStates = new ArrayList<IBlockState>();

    public BlockStateContainer(Block block, IProperty<?>... properties) {
        this.block = block;
        this.properties = new ArrayList<IProperty<?>>();
        // Minecraft's container orders properties by name; this stub keeps the given order, which
        // sets the order of the states and of toString.
        Collections.addAll(this.properties, properties);
        List<Map<IProperty<?>, Comparable<?>>> combos = new ArrayList<Map<IProperty<?>, Comparable<?>>>();
        combos.add(new LinkedHashMap<IProperty<?>, Comparable<?>>());
        for (IProperty<?> property : properties) {
            List<Map<IProperty<?>, Comparable<?>>> next = new ArrayList<Map<IProperty<?>, Comparable<?>>>();
            for (Map<IProperty<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.func_177700_c()) {
                    Map<IProperty<?>, Comparable<?>> extended = new LinkedHashMap<IProperty<?>, Comparable<?>>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        for (Map<IProperty<?>, Comparable<?>> combo : combos) {
            validStates.add(new StateImplementation(combo));
        }
    }

    /** getProperties */
    public Collection<IProperty<?>> func_177623_d() {
        return Collections.unmodifiableList(properties);
    }

    /** getValidStates */
    public List<IBlockState> func_177619_a() {
        return Collections.unmodifiableList(validStates);
    }

    /** getBaseState */
    public IBlockState func_177621_b() {
        return validStates.get(0);
    }

    /** getBlock */
    public Block func_177622_c() {
        return block;
    }

    /** getProperty by name */
    public IProperty<?> func_185920_a(String name) {
        for (IProperty<?> property : properties) {
            if (property.func_177701_a().equals(name)) {
                return property;
            }
        }
        return null;
    }

    private IBlockState find(Map<IProperty<?>, Comparable<?>> values) {
        for (IBlockState state : validStates) {
            if (state.func_177228_b().equals(values)) {
                return state;
            }
        }
        throw new IllegalArgumentException("No state " + values + " for " + block);
    }

    private final class StateImplementation implements IBlockState {
        private final Map<IProperty<?>, Comparable<?>> values;

        StateImplementation(Map<IProperty<?>, Comparable<?>> values) {
            this.values = Collections.unmodifiableMap(values);
        }

        @Override
        public Block func_177230_c() {
            return block;
        }

        @Override
        public Map<IProperty<?>, Comparable<?>> func_177228_b() {
            return values;
        }

        @Override
        public <T extends Comparable<T>> T func_177229_b(IProperty<T> property) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot get property " + property.func_177701_a() + " of " + block);
            }
            return property.func_177699_b().cast(values.get(property));
        }

        @Override
        public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            if (!values.containsKey(property) || !property.func_177700_c().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property.func_177701_a() + " to " + value + " on " + block);
            }
            Map<IProperty<?>, Comparable<?>> changed = new LinkedHashMap<IProperty<?>, Comparable<?>>(values);
            changed.put(property, value);
            return find(changed);
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder(String.valueOf(Block.field_149771_c.func_177774_c(block)));
            if (!values.isEmpty()) {
                out.append('[');
                boolean first = true;
                for (Map.Entry<IProperty<?>, Comparable<?>> entry : values.entrySet()) {
                    // Minecraft prints each value through the property's getName; this stub uses
                    // the value's toString.
                    out.append(first ? "" : ",").append(entry.getKey().func_177701_a()).append('=').append(entry.getValue());
                    first = false;
                }
                out.append(']');
            }
            return out.toString();
        }
    }
}
