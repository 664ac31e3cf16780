/*
 * Pairs a key with a Class, so the same key combined with different value types gives distinct map
 * keys.
 */
package egr.generic;

import java.util.Objects;

public final
class MultiValueTypeMapKey<K, V> {
    private final K m_key;
    private final Class<? extends V> m_valueType;
    
    public MultiValueTypeMapKey(K key, Class<? extends V> valueType) {
        m_key = key;
        m_valueType = valueType;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MultiValueTypeMapKey<?,?>)) {
            return false;
        }
        
        @SuppressWarnings("unchecked")
        MultiValueTypeMapKey<K, V> another = (MultiValueTypeMapKey<K, V>)obj;
        // Value types compare by identity, so Integer.class never matches Number.class; two null
        // keys are equal.
        return Objects.equals(m_key, another.m_key)
                            && m_valueType == another.m_valueType;
    }
    
    @Override
    public int hashCode() {
        int code = 5;
        code = 37*code + Objects.hashCode(m_key);
        // Requires a non-null value type.
        code = 37*code + m_valueType.hashCode();
        
        return code;
    }
    
    public K getKey() {
        return m_key;
    }
    
    public Class<? extends V> getValueType() {
        return m_valueType;
    }
}
