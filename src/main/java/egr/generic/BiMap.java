package egr.generic;

import java.util.Map;
import java.util.Set;

/**
 * A map whose values are unique as its keys are, so that it can be looked up both ways through
 * its {@link #inverse()}.
 */
public interface BiMap<K, V> extends Map<K, V> {

    /**
     * @throws IllegalArgumentException if the value is already bound to another key
     */
    @Override
    V put(K key, V value) throws IllegalArgumentException;

    /**
     * Binds the key to the value, and first takes out any other key the value is bound to.
     *
     * @return the value the key was bound to before, or null
     */
    V forcePut(K key, V value);

    /**
     * The values, which are unique.
     */
    @Override
    Set<V> values();

    /**
     * The inverse view, mapping each value to its key. It shares its state with this map.
     */
    BiMap<V, K> inverse();
}
