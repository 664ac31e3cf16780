/*
 * Two-way map between values and short indexes. add updates both sides together, so get(index) and
 * getIndex(value) invert each other, and getIndex returns -1 for an unknown value.
 */
package egr.eai.impl.product.catalog.oas;

import egr.generic.SparseIndexMap;

import java.util.HashMap;
import java.util.Set;

final class BidiMapping<T> {

    T get(int index) {
        return m_byIndex.get(index);
    }

    short getIndex(T value) {
        Short index = m_byValue.get(value);
        return (index != null) ? index.shortValue() : -1;
    }

    void add(T value, short index) {
        m_byIndex.put(index, value);
        m_byValue.put(value, index);
    }

    Set<T> getValues() {
        return m_byValue.keySet();
    }

    private final SparseIndexMap<T> m_byIndex = new SparseIndexMap<>();
    private final HashMap<T, Short> m_byValue = new HashMap<>();

}
