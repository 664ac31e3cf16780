/*
 * Caches per-class metadata for XML element classes, currently the tag name, in a process-wide
 * open-addressed table keyed by class identity. Lookups read the volatile table without locking.
 * Only a miss enters the synchronized insert, which looks up again, grows the table when needed
 * and stores a new entry. The tag name is read once by reflection from the class's TAG_NAME
 * constant and then cached.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.generic.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Objects;

final class ElementMetadata<T extends XMLElement>
{
    private final Class<T> m_class;
    private String m_tagName;

    private static volatile ElementMetadata<? extends XMLElement>[] s_map = new ElementMetadata[16];
    /**
     * Counts stored entries; it is only read and written inside insert, under the class lock.
     */
    private static int s_mapSize = 0;

    private ElementMetadata(Class<T> cls)
    {
        m_class = cls;
    }

    static ElementMetadata<?> get(XMLElement elem)
    {
        // Uses the runtime class, so each subclass gets its own entry and tag name.
        return get(elem.getClass());
    }

    static <U extends XMLElement> ElementMetadata<U> get(Class<U> cls)
    {
        ElementMetadata<?>[] map = s_map;
        // As used here, a non-negative result is the slot holding the class, and a negative result
        // n means absent, with ~n the free slot for it.
        int n = Util.gHashLookup(map, cls, ElementMetadata::compareWithClass);
        return (n >= 0)
            ? (ElementMetadata<U>) map[n]
            : insert(cls);
    }

    @Override
    public String toString()
    {
        return String.format(Locale.ROOT, "<ElementMetadata@%08x %s>",
            m_class.hashCode(), m_class.getSimpleName());
    }

    String getTagName()
    {
        String tagName = m_tagName;
        if (tagName == null)
            m_tagName = tagName = computeTagName();
        return tagName;
    }

    private boolean compareWithClass(Class<?> cls)
    {
        return m_class == cls;
    }

    private String computeTagName()
    {
        try
        {
            // getField also finds a public TAG_NAME inherited from a superclass or interface.
            Field field = m_class.getField("TAG_NAME");
            if (field.isSynthetic())
                throw new AssertionError();
            // Among the field modifiers, exactly public, static and final must be set, so a
            // volatile or transient constant also fails.
            if ((field.getModifiers() & Modifier.fieldModifiers())
                != (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL))
                throw new AssertionError();
            return Objects.requireNonNull((String) field.get(null));
        }
        catch (NoSuchFieldException | IllegalAccessException exc)
        {
            throw new AssertionError(exc);
        }
    }

    private static synchronized <U extends XMLElement> ElementMetadata<U> insert(Class<U> cls)
    {
        // Look up again under the lock; another thread may have inserted the class meanwhile.

        ElementMetadata<? extends XMLElement>[] map = s_map;
        int n = Util.gHashLookup(map, cls, ElementMetadata::compareWithClass);
        if (n >= 0)
            return (ElementMetadata<U>) map[n];

        int mapSize = s_mapSize + 1;
        // The table is kept at most half full: with 16 slots, adding the ninth class gives 9 > 8
        // and doubles the capacity to 32.
        if (mapSize > (map.length >> 1))
        {
            map = rehash(map);
            n = Util.gHashLookup(map, cls, ElementMetadata::compareWithClass);
            assert n < 0;
            s_map = map;
        }

        var elem = new ElementMetadata<U>(cls);
        map[~n] = elem;
        s_mapSize = mapSize;
        return elem;
    }

    private static ElementMetadata<? extends XMLElement>[] rehash(
        ElementMetadata<? extends XMLElement>[] oldMap)
    {
        int capacity = oldMap.length;
        var newMap = new ElementMetadata[capacity << 1];
        for (int i = 0; i < capacity; ++i)
        {
            var elem = oldMap[i];
            if (elem == null)
                continue;

            int n = Util.gHashLookup(newMap, elem.m_class, ElementMetadata::compareWithClass);
            assert n < 0;
            newMap[~n] = elem;
        }
        return newMap;
    }
}
