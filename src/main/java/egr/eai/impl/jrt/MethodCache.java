/*
 * Resolves a public method of a class from its name and argument count. Each class gets an open
 * addressing table of its public methods, which the cache's create hook builds and getMethod
 * reads. Matching ignores parameter types and prefers a subclass's declaration over its
 * superclass's. It fails when one class declares two matches.
 */
package egr.eai.impl.jrt;

import egr.eai.jrt.JRTMethodNotFoundException;
import egr.generic.Algorithm;
import egr.generic.WeakReferenceCache;

import java.lang.reflect.Method;

final class MethodCache
{
    private final Cache m_cache;


    MethodCache()
    {
        m_cache = new Cache();
    }


    @SuppressWarnings("null")
    Method getMethod(Class<?> cls, String name, Object[] args) throws JRTMethodNotFoundException
    {
        // Only the length of args is used, so a null args fails with NullPointerException in get.
        MethodMap map = m_cache.get(cls);
        return map.get(name, args);
    }


    /**
     * Open addressing hash table of the public methods of a class, keyed by method name.
     */
    private static final class MethodMap
    {
        private final Class<?> m_cls;
        private final Method[] m_map;


        MethodMap(Class<?> cls)
        {
            // initialization
            int capacity = Algorithm.gRoundUpToPowerOf2(cls.getMethods().length * 2);
            // Twice the method count, rounded up to a power of two, keeps the table at most half
            // full (for example, 5 methods give 16 slots), so probing always reaches an empty
            // slot.
            Method[] map = new Method[capacity];
            // Masking with capacity - 1 replaces modulo and also maps negative hash codes into
            // range.
            int mask = capacity - 1;

            // fill map (immutable after construction)
            for (Method m : cls.getMethods())
            {
                int index = m.getName().hashCode() & mask;
                while (map[index] != null)
                    index = (index + 1) & mask;
                map[index] = m;
            }

            m_cls = cls;
            m_map = map;
        }


        Method get(String name, Object[] args) throws JRTMethodNotFoundException
        {
            // initialization
            Method[] map = m_map;
            int mask = map.length - 1;

            // lookup map
            Method result = null;
            // Nothing is ever removed, so every method of one name sits in the probe run that
            // starts at its home slot, and the first empty slot ends the search.
            for (int i = name.hashCode() & mask;; i = (i + 1) & mask)
            {
                Method m = map[i];
                if (m == null)
                    break;
                if (!m.getName().equals(name) || m.getParameterCount() != args.length)
                    continue;
                if (result == null)
                    result = m;
                else
                {
                    // the method of the most specialized class wins
                    Class<?> resultCls = result.getDeclaringClass();
                    Class<?> mCls = m.getDeclaringClass();
                    if (resultCls == mCls)
                    {
                        throw new JRTMethodNotFoundException("method '%s' is ambigous in class '%s'", name,
                            m_cls.getName());
                    }
                    // A match declared in a subclass of the current result's class replaces it;
                    // when the declaring classes are unrelated, the one found first is kept.
                    if (resultCls.isAssignableFrom(mCls))
                        result = m;
                }
            }

            if (result == null)
            {
                throw new JRTMethodNotFoundException("method '%s' not found in class '%s'", name,
                    m_cls.getName());
            }

            return result;
        }
    }


    private static final class Cache extends WeakReferenceCache<Class<?>, MethodMap>
    {
        Cache()
        {
            super(true);
        }


        /*
         * WeakReferenceCache
         */

        @Override
        protected MethodMap create(Class<?> cls)
        {
            return new MethodMap(cls);
        }
    }
}
