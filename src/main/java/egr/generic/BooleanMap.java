/*
 * Implements a Map keyed by Boolean with two value slots and a two-bit mask m_keys recording which
 * keys are present, so each key can map to null while still counting as present. The public
 * overloads turn a key into its bit through key2bit and pass it to the private _get, _put, _remove
 * and _computeIfAbsent helpers. The key, value and entry views are inner classes that keep no
 * state of their own and read and write the enclosing fields directly, so changes show through
 * both ways. Their iterators all share one countdown over the bits, visiting false before true.
 */
package egr.generic;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class BooleanMap<V> implements Map<Boolean, V> {
    /**
     * Bit mask of present keys, made of TRUE_BIT and FALSE_BIT, so its only legal values are 0 to
     * 3; a value stored for an absent key is kept null.
     */
    private int m_keys;

    private V m_trueValue;
    private V m_falseValue;


    @Override
    public int size() {
        // Counts the set bits in the mask; for example, with both keys present m_keys is 1 | 2 = 3
        // and the result is 2.
        switch (m_keys) {
        case 0:
            return 0;
        case TRUE_BIT:
        case FALSE_BIT:
            return 1;
        case TRUE_BIT | FALSE_BIT:
            return 2;
        default:
            throw new AssertionError(m_keys);
        }
    }

    @Override
    public boolean isEmpty() {
        return m_keys == 0;
    }

    @Override
    public boolean containsKey(Object key) {
        // A null key fails while unboxing in key2bit, and a non-Boolean key fails on the cast,
        // before the mask is tested.
        return (m_keys & key2bit(key)) != 0;
    }

    public boolean containsKey(boolean key) {
        return (m_keys & key2bit(key)) != 0;
    }

    @Override
    public boolean containsValue(Object value) {
        // Only slots whose bit is set are compared, because an absent slot also holds null and
        // containsValue(null) would otherwise be true for an empty map.
        switch (m_keys) {
        case 0:
            return false;
        case TRUE_BIT:
            return Objects.equals(m_trueValue, value);
        case FALSE_BIT:
            return Objects.equals(m_falseValue, value);
        case TRUE_BIT | FALSE_BIT:
            return Objects.equals(m_falseValue, value)
                || Objects.equals(m_trueValue, value);
        default:
            throw new AssertionError(m_keys);
        }
    }

    @Override
    public V get(Object key) {
        return _get(key2bit(key));
    }

    public V get(boolean key) {
        return _get(key2bit(key));
    }

    @Override
    public V put(Boolean key, V value) {
        return _put(key2bit(key), value);
    }

    public V put(boolean key, V value) {
        return _put(key2bit(key), value);
    }

    @Override
    public V remove(Object key) {
        return _remove(key2bit(key));
    }

    public V remove(boolean key) {
        return _remove(key2bit(key));
    }

    @Override
    public void putAll(Map<? extends Boolean, ? extends V> map) {
        for (Map.Entry<? extends Boolean, ? extends V> entry: map.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        m_keys = 0;
        // Nulling both slots keeps the rule that an absent key's slot holds null, and drops the
        // map's references to the old values.
        m_trueValue = m_falseValue = null;
    }

    @Override
    public V computeIfAbsent(Boolean key,
                             Function<? super Boolean, ? extends V> fn)
    {
        return _computeIfAbsent(key2bit(key), fn);
    }

    public V computeIfAbsent(boolean key,
                             Function<? super Boolean, ? extends V> fn)
    {
        return _computeIfAbsent(key2bit(key), fn);
    }

    @Override
    public Set<Boolean> keySet() {
        // Each call makes a new view object, but it has no state, so any two views see the same
        // live contents.
        return new KeySet();
    }

    @Override
    public Collection<V> values() {
        return new Values();
    }

    @Override
    public Set<Map.Entry<Boolean, V>> entrySet() {
        return new EntrySet();
    }


    //----------------------------------------------------------------

    private V _get(final int bit) {
        // Testing the bit first makes an absent key return null, the same as a present key that
        // maps to null.
        if ((m_keys & bit) == 0) return null;
        return switch (bit) {
        case TRUE_BIT -> m_trueValue;
        case FALSE_BIT -> m_falseValue;
        default -> throw new AssertionError(bit);
        };
    }

    private V _put(final int bit, final V value) {
        V old;
        switch (bit) {
        case TRUE_BIT:
            // The old value is reported only if the key was present. For example, put(true, "a")
            // on an empty map returns null and sets m_keys from 0 to 1, and a later put(true, "b")
            // returns "a".
            old = (m_keys & bit) != 0 ? m_trueValue : null;
            m_trueValue = value;
            break;
        case FALSE_BIT:
            old = (m_keys & bit) != 0 ? m_falseValue : null;
            m_falseValue = value;
            break;
        default:
            throw new AssertionError(bit);
        }
        // Setting the bit after the slot is written marks the key present even when the stored
        // value is null.
        m_keys |= bit;
        return old;
    }

    private V _remove(final int bit) {
        V old;
        // Removing an absent key changes nothing and returns null.
        if ((m_keys & bit) == 0) {
            old = null;
        } else {
            switch (bit) {
            case TRUE_BIT:
                old = m_trueValue;
                m_trueValue = null;
                break;
            case FALSE_BIT:
                old = m_falseValue;
                m_falseValue = null;
                break;
            default:
                throw new AssertionError(bit);
            }
            // Clearing the bit with its complement leaves the other key's bit as it was; for
            // example, removing true from mask 3 gives 3 & ~1 = 2.
            m_keys &= ~bit;
        }
        return old;
    }

    private V _computeIfAbsent(final int bit,
                               final Function<? super Boolean,
                                              ? extends V> fn)
    {
        // A present key returns its stored value, null included, without calling fn.
        if ((m_keys & bit) != 0) {
            switch (bit) {
            case TRUE_BIT:  return m_trueValue;
            case FALSE_BIT: return m_falseValue;
            default: throw new AssertionError(bit);
            }
        }
        V value;
        switch (bit) {
        case TRUE_BIT:
            // If fn throws, neither the slot nor the mask has changed yet, so the map is left as
            // it was; a null result is stored and counts as a present key.
            value = fn.apply(Boolean.TRUE);
            m_trueValue = value;
            break;
        case FALSE_BIT:
            value = fn.apply(Boolean.FALSE);
            m_falseValue = value;
            break;
        default:
            throw new AssertionError(bit);
        }
        m_keys |= bit;
        return value;
    }

    private static int key2bit(final Object key) {
        // Casting to Boolean throws ClassCastException for other key types, and unboxing throws
        // NullPointerException for a null key.
        return key2bit(((Boolean)key).booleanValue());
    }

    private static int key2bit(final boolean key) {
        return key ? TRUE_BIT : FALSE_BIT;
    }


    //================================================================

    private abstract class AbstractIterator<V2> implements Iterator<V2> {
        /**
         * The field initializer sets kb to FALSE_BIT before this body runs, so the scan walks down
         * from 2 to 1 and stops at the first bit present, or reaches 0 when the map is empty.
         */
        private AbstractIterator() {
            // Start at the highest bit that is present.
            while (kb != 0 && (m_keys & kb) == 0) {
                kb--;
            }
        }

        @Override
        public boolean hasNext() {
            return kb != 0;
        }

        @Override
        public V2 next() {
            // Elements come out in bit order from high to low, so false is returned before true.
            V2 next;
            switch (kb) {
            case TRUE_BIT:
                next = value(true);
                break;
            case FALSE_BIT:
                next = value(false);
                break;
            case 0:
                throw new NoSuchElementException();
            default:
                throw new AssertionError(kb);
            }
            // The bit is recorded before advance() moves kb on, so remove() clears the element
            // just returned rather than the next one.
            lastKb = kb;
            advance();
            return next;
        }

        @Override
        public void remove() {
            // lastKb is 0 before the first next() and again after each remove(), so calling
            // remove() twice in a row throws IllegalStateException.
            switch (lastKb) {
            case TRUE_BIT:  m_trueValue = null;  break;
            case FALSE_BIT: m_falseValue = null; break;
            case 0:
                throw new IllegalStateException();
            default:
                throw new AssertionError(lastKb);
            }
            m_keys &= ~lastKb;
            lastKb = 0;
        }

        protected abstract V2 value(boolean key);

        private void advance() {
            // Steps kb down past absent bits; from 2 it reaches 1 if true is present, otherwise 0,
            // which ends the iteration.
            do { --kb; } while (kb != 0 && (m_keys & kb) == 0);
        }

        /**
         * Starts at the higher of the two bits; the descending scan depends on FALSE_BIT being the
         * larger bit.
         */
        private int kb = FALSE_BIT;

        // Bit of the element last returned by next(), or 0 if none.
        private int lastKb = 0;
    }


    private final class KeySet extends AbstractSet<Boolean> {
        @Override
        public Iterator<Boolean> iterator() {
            return new AbstractIterator<Boolean>() {
                @Override protected Boolean value(boolean key) {
                    // Returns the cached Boolean constants instead of creating new instances.
                    return key ? Boolean.TRUE : Boolean.FALSE;
                }
            };
        }

        @Override
        public int size() {
            return BooleanMap.this.size();
        }

        @Override
        public boolean isEmpty() {
            return m_keys == 0;
        }

        @Override
        public boolean contains(Object key) {
            return (m_keys & key2bit(key)) != 0;
        }

        @Override
        public boolean remove(Object key) {
            // Follows the same steps as _remove but reports whether a key was removed, as
            // Set.remove requires.
            final int bit = key2bit(key);
            if ((m_keys & bit) == 0) return false;
            switch (bit) {
            case TRUE_BIT:  m_trueValue = null;  break;
            case FALSE_BIT: m_falseValue = null; break;
            default: throw new AssertionError(bit);
            }
            m_keys &= ~bit;
            return true;
        }

        @Override
        public void clear() {
            BooleanMap.this.clear();
        }
    }


    private final class Values extends AbstractCollection<V> {
        @Override
        public Iterator<V> iterator() {
            return new AbstractIterator<V>() {
                @Override protected V value(boolean key) {
                    // Reads the slot when next() is called; next() only calls this for keys whose
                    // bit is set.
                    return key ? m_trueValue : m_falseValue;
                }
            };
        }

        @Override
        public int size() {
            return BooleanMap.this.size();
        }

        @Override
        public boolean isEmpty() {
            return m_keys == 0;
        }

        @Override
        public void clear() {
            BooleanMap.this.clear();
        }
    }


    private final class EntrySet extends AbstractSet<Map.Entry<Boolean, V>> {
        @Override
        public Iterator<Map.Entry<Boolean, V>> iterator() {
            return new AbstractIterator<Map.Entry<Boolean, V>>() {
                @Override protected Map.Entry<Boolean, V> value(boolean k) {
                    // Each entry holds only its key and reads the enclosing map's slot on every
                    // call, so it reflects later changes to the map.
                    return new BooleanEntry(k);
                }
            };
        }

        @Override
        public int size() {
            return BooleanMap.this.size();
        }

        @Override
        public boolean isEmpty() {
            return m_keys == 0;
        }

        @Override
        public void clear() {
            BooleanMap.this.clear();
        }
    }


    private final class BooleanEntry implements Map.Entry<Boolean, V> {
        BooleanEntry(boolean key) {
            m_key = key;
        }


        @Override
        public boolean equals(Object that) {
            if (!(that instanceof Map.Entry)) return false;
            final Map.Entry<?,?> e = (Map.Entry<?,?>)that;
            return Objects.equals(this.getKey(), e.getKey())
                && Objects.equals(this.getValue(), e.getValue());
        }

        @Override
        public int hashCode() {
            // Combines key and value hashes with XOR, matching the formula Map.Entry specifies, so
            // equal entries from other maps hash the same.
            return getKey().hashCode() ^ Objects.hashCode(getValue());
        }


        @Override
        public Boolean getKey() {
            return m_key ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        public V getValue() {
            return m_key ? m_trueValue : m_falseValue;
        }

        /**
         * Writes the slot directly and returns the value it held before, leaving m_keys as it is.
         */
        @Override
        public V setValue(V value) {
            final V old;
            if (m_key) {
                old = m_trueValue;
                m_trueValue = value;
            } else {
                old = m_falseValue;
                m_falseValue = value;
            }
            return old;
        }

        private final boolean m_key;
    }


    /**
     * Single-bit flags OR-ed into m_keys; their order sets the iteration order, since the
     * iterators count kb down from FALSE_BIT.
     */
    private static final int TRUE_BIT = 1 << 0;
    private static final int FALSE_BIT = 1 << 1;
}
