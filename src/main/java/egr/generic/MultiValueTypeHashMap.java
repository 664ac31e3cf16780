/*
 * Stores values under a key paired with an exact value type, so one key can hold a separate value
 * per Class. Every insert path rejects values that are null or not an instance of the key's type,
 * and the typed get and remove overloads cast results back to the requested class. The untyped Map
 * methods are deprecated, and all calls delegate to one backing map.
 */
package egr.generic;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final
class MultiValueTypeHashMap<K, V> implements Map<MultiValueTypeMapKey<K, V>, V> {
    /**
     * Declared as HashMap but built as a LinkedHashMap, so keySet, values and entrySet iterate in
     * insertion order.
     */
    private final HashMap<MultiValueTypeMapKey<K, V>, V> m_map;
    
    public MultiValueTypeHashMap() {
        m_map = new LinkedHashMap<>();
    }
    
    @Override
    public int size() {
        return m_map.size();
    }
    
    @Override
    public boolean isEmpty() {
        return m_map.isEmpty();
    }
    
    @Override
    @Deprecated
    public boolean containsKey(Object key) {
        return m_map.containsKey(key);
    }
    
    /**
     * Matches only the exact class given, since keys compare value types by identity; asking with
     * a supertype of the stored type finds nothing.
     */
    public boolean containsKey(K key, Class<? extends V> valueType) {
        return m_map.containsKey(new MultiValueTypeMapKey<>(key, valueType));
    }
    
    @Override
    public boolean containsValue(Object value) {
        return m_map.containsValue(value);
    }
    
    @Override
    @Deprecated
    public V get(Object key) {
        return m_map.get(key);
    }
    
    /**
     * Returns null when no entry exists, because Class.cast passes null through; otherwise returns
     * the stored value, which put already checked against valueType.
     */
    public <T extends V> T get(K key, Class<T> valueType) {
        MultiValueTypeMapKey<K, V> mkey = new MultiValueTypeMapKey<>(key, valueType);

        return valueType.cast(m_map.get(mkey));
    }
    
    /**
     * A null value fails isInstance, so it is reported as a NullPointerException rather than a
     * type mismatch; nothing is stored when either check fails.
     */
    @Override
    @Deprecated
    public V put(MultiValueTypeMapKey<K, V> key, V value) {
        Class<? extends V> valueType = key.getValueType();

        if (!valueType.isInstance(value)) {
            if (value == null) {
                throw new NullPointerException("null value");
            }
            else {
                throw new IllegalArgumentException("value: not an instance of " + valueType);
            }
        }

        return m_map.put(key, value);
    }
    
    public <T extends V> T put(K key, Class<T> valueType, T value) {
        if (value == null) {
            throw new NullPointerException("null value");
        }

        assert valueType.isInstance(value);

        MultiValueTypeMapKey<K, V> typedKey = new MultiValueTypeMapKey<>(key, valueType);
        
        return valueType.cast(m_map.put(typedKey, value));
    }
    
    @Override
    @Deprecated
    public V remove(Object key) {
        return m_map.remove(key);
    }
    
    public <T extends V> T remove(K key, Class<T> valueType) {
        return valueType.cast(m_map.remove(new MultiValueTypeMapKey<K, V>(key, valueType)));
    }

    /**
     * Validates every entry before copying any, so one bad entry throws and leaves this map
     * unchanged.
     */
    @Override
    public void putAll(Map<? extends MultiValueTypeMapKey<K, V>, ? extends V> map) {
        for (Entry<? extends MultiValueTypeMapKey<K, V>, ? extends V> entry: map.entrySet()) {
            Class<? extends V> valueType = entry.getKey().getValueType();
            V value = entry.getValue();

            if (!valueType.isInstance(value)) {
                if (value == null) {
                    throw new NullPointerException("null value");
                }
                else {
                    throw new IllegalArgumentException("value: not an instance of " + valueType);
                }
            }
        }

        m_map.putAll(map);
    }
    
    @Override
    public void clear() {
        m_map.clear();
    }
    
    @Override
    public Set<MultiValueTypeMapKey<K, V>> keySet() {
        return m_map.keySet();
    }
    
    @Override
    public Collection<V> values() {
        return m_map.values();
    }
    
    @Override
    public Set<Map.Entry<MultiValueTypeMapKey<K, V>, V>> entrySet() {
        return m_map.entrySet();
    }
}
