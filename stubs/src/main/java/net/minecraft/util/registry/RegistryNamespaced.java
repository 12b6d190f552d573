// Stand-in for Minecraft 1.12.2's RegistryNamespaced: objects by resource name, in registration order.
package net.minecraft.util.registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RegistryNamespaced<K, V> implements Iterable<V> {
    private final Map<K, V> byName = new LinkedHashMap<K, V>();
    private final Map<V, K> byObject = new java.util.HashMap<V, K>();

    /** register */
    public void func_177775_a(int id, K key, V value) {
        // The id is ignored here; the game also keeps it, so objects can be looked up by number.
        byName.put(key, value);
        byObject.put(value, key);
    }

    /** getObject */
    public V func_82594_a(K name) {
        return byName.get(name);
    }

    /** getNameForObject */
    public K func_177774_c(V value) {
        return byObject.get(value);
    }

    /** containsKey */
    public boolean func_148741_d(K key) {
        return byName.containsKey(key);
    }

    /** getKeys */
    public Set<K> func_148742_b() {
        return byName.keySet();
    }

    @Override
    public Iterator<V> iterator() {
        return byName.values().iterator();
    }
}
