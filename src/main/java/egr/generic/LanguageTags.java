/*
 * Holds distinct LanguageTag references in first-seen order, where construct, contains and indexOf
 * treat two tags as the same only when they are the same object. The of factories choose a shape
 * by input size: zero gives the shared EMPTY, one a single-element array, fewer than MIN_HASH_SIZE
 * a linear-scan deduplication in construct, and larger inputs go through constructHashed, which
 * also builds a table of short indexes into m_values. HashedLanguageTags overrides contains and
 * indexOf to use that table, and the final Object overloads route through them. Deserializing the
 * hashed form refills the table and rejects duplicates.
 */
package egr.generic;

import egr.epr.LanguageTag;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;

/**
 * An immutable list of distinct {@link LanguageTag}s, compared by identity.
 * Larger instances use a hash table for lookups.
 */
public sealed class LanguageTags extends AbstractList<LanguageTag>
        implements ImmutableList<LanguageTag> {

    private static final long serialVersionUID = 3950376984614312739L;

    /**
     * The distinct language tags, in the order first encountered.
     */
    protected final LanguageTag[] m_values;
    /**
     * Shared instance returned by every factory for zero elements.
     */
    public static final LanguageTags EMPTY;
    static {
        EMPTY = new LanguageTags();
    }

    // Constructor for the empty collection.
    private LanguageTags() {
        m_values = new LanguageTag[0];
    }
    private LanguageTags(LanguageTag lang) {
        m_values = new LanguageTag[] { lang };
    }
    private LanguageTags(LanguageTag[] values) {
        m_values = values;
    }

    // The minimum size at which a hash table is used.
    private static final int MIN_HASH_SIZE = 16;

    /**
     * Rejects null here; the other factories reach this method for one-element input, so a lone
     * null throws there too.
     */
    public static LanguageTags of(LanguageTag lang) {
        if (lang == null)
            throw new NullArgumentException("lang");
        return new LanguageTags(lang);
    }

    public static LanguageTags of(LanguageTag... langs) {
        // Passes the whole varargs array, so duplicates are removed the same way as in the range
        // factory.
        return of(langs, 0, langs.length);
    }

    /**
     * Returns an instance with the distinct elements of {@code langs}, in the
     * order returned by {@code langs.iterator()}.  If {@code langs} is already
     * an instance of this class, it is returned itself.
     *
     * @param langs - not null
     */
    public static LanguageTags of(Collection<LanguageTag> langs) {
        assert (langs != null);
        // Instances are immutable, so an existing one is returned as is rather than copied.
        if (langs instanceof LanguageTags s)
            return s;
        LanguageTags ret;
        // The size selects the construction path and sizes the arrays, so the iterator is expected
        // to yield exactly n elements.
        int n = langs.size();
        if (n == 0) {
            ret = EMPTY;
        } else {
            Iterator<LanguageTag> iter = langs.iterator();

            if (n == 1) {
                ret = of(iter.next());
            } else if (n < MIN_HASH_SIZE) {
                ret = construct(iter, n);
            } else {
                ret = constructHashed(iter, n);
            }
        }
        return ret;
    }

    /**
     * Returns an instance with the distinct elements of
     * {@code langs[fromIndex..toIndex)}, in array order.
     *
     * @param langs - not null
     * @param fromIndex - the inclusive beginning index
     * @param toIndex - the exclusive end index
     */
    public static LanguageTags of(LanguageTag[] langs,
            int fromIndex, int toIndex) {
        // Same size dispatch as of(Collection); the range is read through an iterator so construct
        // and constructHashed work on either source.
        int n = toIndex - fromIndex;
        LanguageTags ret;
        if (n == 0) {
            ret = EMPTY;
        } else if (n == 1) {
            ret = of(langs[fromIndex]);
        } else {
            Iterator<LanguageTag> iter = Util.gNewIterator(langs,
                    fromIndex, toIndex);
            if (n < MIN_HASH_SIZE) {
                ret = construct(iter, n);
            } else {
                ret = constructHashed(iter, n);
            }
        }
        return ret;
    }

    /**
     * Calls {@link #of(LanguageTag)}.
     */
    @Deprecated
    public static LanguageTags getInstance(LanguageTag lang) {
        return of(lang);
    }

    /**
     * Calls {@link #of(Collection)}.
     */
    @Deprecated
    public static LanguageTags getInstance(Collection<LanguageTag> langs) {
        return of(langs);
    }

    /**
     * Calls {@link #of(LanguageTag[], int, int)}.
     */
    @Deprecated
    public static LanguageTags getInstance(LanguageTag[] langs,
            int fromIndex, int toIndex) {
        return of(langs, fromIndex, toIndex);
    }

    /**
     * Convenience method to construct an instance from an iterator with {@code
     * String} values, by calling {@link LanguageTags#of(LanguageTag[], int, int)}.
     */
    public static LanguageTags fromStrings(Iterator<String> iter)
            throws IllegalArgumentException {
        // Grows by doubling from 4, so a fifth string copies into an array of 8; each string is
        // parsed by LanguageTag.getInstance, and of then removes duplicate references and reads
        // only the first n slots.
        LanguageTag[] ar = new LanguageTag[4];
        int n = 0;
        while (iter.hasNext()) {
            if (ar.length == n)
                ar = Arrays.copyOf(ar, n+n);
            ar[n++] = LanguageTag.getInstance(iter.next());
        }
        return of(ar, 0, n);
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal only when they hold the same references in the same order; any
        // other object falls back to AbstractList.equals.
        if (o instanceof LanguageTags objColl) {
            LanguageTag[] ar1 = m_values;
            LanguageTag[] ar2 = objColl.m_values;
            int n = ar1.length;
            if (n != ar2.length)
                return false;
            for (int i = 0; i < n; i++) {
                if (ar1[i] != ar2[i])
                    return false;
            }
            return true;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // The scheme of List.hashCode(), but with identity hash codes
        int result = 1;
        LanguageTag[] ar = m_values;
        int n = ar.length;
        for (int i = 0; i < n; i++)
            result = 31*result + System.identityHashCode(ar[i]);
        return result;
    }

    @Override
    public int size() {
        return m_values.length;
    }

    @Override
    public boolean isEmpty() {
        return m_values.length == 0;
    }

    @Override
    public final boolean contains(Object o) {
        // A null or non-LanguageTag argument gives false; otherwise the call goes to the overload
        // that the hashed subclass overrides.
        return (o instanceof LanguageTag lang) ? contains(lang) : false;
    }

    /**
     * Linear scan by reference, used by instances built without a hash table.
     */
    public boolean contains(LanguageTag lang) {
        LanguageTag[] ar = m_values;
        for (LanguageTag lang2 : ar) {
            if (lang2 == lang)
                return true;
        }
        return false;
    }

    @Override
    public Iterator<LanguageTag> iterator() {
        return Util.gNewIterator(m_values);
    }

    @Override
    public Object[] toArray() {
        LanguageTag[] langs = m_values;
        Object[] c = new Object[langs.length];
        System.arraycopy(langs, 0, c, 0, c.length);
        return c;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        LanguageTag[] langs = m_values;
        int n = langs.length;
        // Reuses a when it is large enough, otherwise creates an array of a's component type with
        // exactly n slots; a slot just past the copied elements is set to null, and
        // System.arraycopy throws ArrayStoreException if the component type cannot hold
        // LanguageTag.
        Object[] c = (a.length >= n) ? a :
            (Object[])
                Array.newInstance(a.getClass().getComponentType(), n);
        System.arraycopy(langs, 0, c, 0, n);
        if (c.length > n)
            c[n] = null;
        return (T[]) c;
    }

    @Override
    public <T> T[] toArray(IntFunction<T[]> generator) {
        LanguageTag[] langs = m_values;
        int n = langs.length;
        // The generator must return an array of at least n elements whose type can hold
        // LanguageTag, or the copy throws.
        Object[] a = generator.apply(n);
        System.arraycopy(langs, 0, a, 0, n);
        return (T[]) a;
    }

    @Override
    public LanguageTag get(int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException, a kind of
        // IndexOutOfBoundsException.
        return m_values[index];
    }

    @Override
    public final int indexOf(Object o) {
        return (o instanceof LanguageTag lang) ? indexOf(lang) : -1;
    }

    public int indexOf(LanguageTag lang) {
        LanguageTag[] values = m_values;
        int n = values.length;
        for (int i = 0; i < n; i++) {
            if (values[i] == lang)
                return i;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object o) {
        // Elements are distinct, so the first occurrence is also the last.
        return indexOf(o);
    }

    public final int lastIndexOf(LanguageTag resource) {
        return indexOf(resource);
    }

    @Override
    public LanguageTag getFirst() {
        LanguageTag[] values = m_values;
        if (values.length == 0)
            throw new NoSuchElementException();
        return values[0];
    }

    @Override
    public LanguageTag getLast() {
        LanguageTag[] values = m_values;
        int n = values.length;
        if (n == 0)
            throw new NoSuchElementException();
        return values[n-1];
    }

    /**
     * Callers pass n of at least 2, so the first two reads are safe; n is then reused as the count
     * of distinct tags. E.g. input a, a, b: after two reads n is 1, b is not found and is stored
     * at index 1, and the 3-slot array is trimmed to 2.
     */
    private static LanguageTags construct(Iterator<LanguageTag> iter, int n) {
        LanguageTag[] langs = new LanguageTag[n];
        langs[0] = iter.next();
        langs[1] = iter.next();
        n = (langs[1] == langs[0]) ? 1 : 2;
        while (iter.hasNext()) {
            LanguageTag lang = iter.next();
            boolean have = false;
            for (int i = 0; i < n; i++) {
                if (langs[i] == lang) {
                    have = true;
                    break;
                }
            }
            if (!have)
                langs[n++] = lang;
        }
        if (n < langs.length)
            langs = Arrays.copyOf(langs, n);
        return new LanguageTags(langs);
    }

    private static LanguageTags constructHashed(Iterator<LanguageTag> iter,
            int n) {
        LanguageTag[] langs = new LanguageTag[n];
        // The first pass sizes the table for all n inputs; buildHashTable returns how many
        // distinct tags it kept.
        short[] ar = new short[ Util.gHashTableSize(n)];
        int n2 = buildHashTable(iter, langs, ar);
        // No duplicates: array and table are already exact.
        if (n == n2)
            return new HashedLanguageTags(langs, ar);
        n = n2;
        int n3 = Util.gHashTableSize(n);
        // With duplicates, the stored indexes are all below the new count, so if the table size
        // for that count is unchanged the table stays valid and only the array is trimmed.
        if (n3 == ar.length) {
            langs = Arrays.copyOf(langs, n);
            return new HashedLanguageTags(langs, ar);
        }

        // Otherwise the distinct prefix is hashed again into a fresh array and a table sized for
        // the smaller count; no duplicates remain, so the count must match.
        iter = Util.gNewIterator(langs, 0, n);
        langs = new LanguageTag[n];
        ar = new short[n3];
        n2 = buildHashTable(iter, langs, ar);
        assert (n2 == n);
        return new HashedLanguageTags(langs, ar);
    }

    /**
     * A {@link LanguageTags} instance with a hash table for fast lookups.
     */
    private static final class HashedLanguageTags extends LanguageTags {

        private static final long serialVersionUID = -4983581065664785L;
        /**
         * Filled by buildHashTable both at construction and again after deserialization.
         */
        private final short[] m_hashTable; // Indexes into m_values,
                                           // -1 for empty slots.
        HashedLanguageTags(LanguageTag[] values, short[] hashTable) {
            super(values);
            m_hashTable = hashTable;
        }
        @Override
        public boolean contains(LanguageTag lang) {
            // Util.gHashLookup yields a non-negative index into m_values on a hit and a negative
            // value on a miss, which buildHashTable also relies on.
            int i = Util.gHashLookup(m_hashTable, lang, m_values);
            return (i >= 0);
        }
        @Override
        public int indexOf(LanguageTag lang) {
            int i = Util.gHashLookup(m_hashTable, lang, m_values);
            // A miss yields the complemented empty slot, which is negative but not necessarily -1,
            // so it is normalized to the List convention.
            if (i < 0)
                i = -1;
            return i;
        }
        private void readObject(ObjectInputStream is)
                throws IOException, ClassNotFoundException {
            // Default reading restores m_values and m_hashTable; the table is then refilled from
            // the array so its indexes match, and a repeated reference in the stream is rejected.
            is.defaultReadObject();
            if (!buildHashTable(m_values, m_hashTable))
                throw new InvalidObjectException("unexpected duplicate");
        }
    }

    private static int buildHashTable(Iterator<LanguageTag> iter,
            LanguageTag[] array, short[] hashTable) {
        // Every slot starts at -1 so lookups see it as empty.
        Arrays.fill(hashTable, (short) -1);
        int n = 0;
        while (iter.hasNext()) {
            LanguageTag obj = iter.next();
            int k = Util.gHashLookup(hashTable, obj, array);
            // Duplicates are skipped without taking an index, so array holds distinct tags in
            // first-seen order from position 0.
            if (0 <= k) // Found
                continue;
            // Indexes are stored as short, so the last allowed index is Short.MAX_VALUE (32767); a
            // further distinct tag throws instead of wrapping negative.
            if (n > Short.MAX_VALUE)
                throw new IllegalArgumentException(
                        "langs: too many distinct elements for hash table");
            array[n] = obj;
            // On a miss the lookup returns the complement of the empty slot, so ~k is where this
            // tag's index goes.
            hashTable[~k] = (short) n;
            n++;
        }
        return n;
    }

    private static boolean buildHashTable(LanguageTag[] array,
            short[] hashTable) {
        Arrays.fill(hashTable, (short) -1);
        int n = array.length;
        for (int i = 0; i < n; i++) {
            LanguageTag obj = array[i];
            // Null entries are skipped rather than hashed.
            if (obj == null)
                continue;
            int k = Util.gHashLookup(hashTable, obj, array);
            // A hit means the same tag appeared earlier in the array, so the table cannot be built
            // and the caller rejects the object.
            if (0 <= k) // Found
                return false;
            hashTable[~k] = (short) i;
        }
        return true;
    }
}
