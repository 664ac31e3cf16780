/*
 * Serializable Map whose key, value and entry views return the Immutable types.
 */
package egr.generic;

import java.io.Serializable;
import java.util.Map;

public interface ImmutableMap<K, V> extends Map<K, V>, Serializable
{
    @Override ImmutableSet<K> keySet();
    @Override ImmutableCollection<V> values();
    @Override ImmutableSet<Map.Entry<K, V>> entrySet();
}
