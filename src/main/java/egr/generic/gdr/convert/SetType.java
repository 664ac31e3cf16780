/*
 * Datatype for Java Set types that decides once, at construction, how new sets are created. Set
 * uses LinkedHashSet. ImmutableSet also fills a LinkedHashSet, which decode then copies into an
 * immutable set. SortedSet and NavigableSet use SortedArraySet. Any other class is created through
 * its no-argument constructor by reflection. newInstance passes the chosen set to the inherited
 * collection logic, and the signature is always Set<element>, whatever the concrete class.
 */
package egr.generic.gdr.convert;

import egr.generic.Immutable;
import egr.generic.ImmutableSet;
import egr.generic.SortedArraySet;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gidl.TypeDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;

final class SetType<E> extends CollectionTypeBase<E, Set<E>> {

    @SuppressWarnings("unchecked")
    SetType(SetTypeInfo<E> typeInfo) throws GDCException {
        super(typeInfo);

        Type setType = typeInfo.getType();

        Type[] setTypeArgs = Util.resolveTypeVars(Immutable.emptyMap(), setType, Set.class);

        // The Java type must resolve to exactly one Set type argument equal to the element type;
        // anything else means the SetTypeInfo is inconsistent and is reported as an
        // AssertionError.
        if (setTypeArgs == null || setTypeArgs.length != 1 || !setTypeArgs[0].equals(getElementTypeInfo().getType()))
            throw new AssertionError(setType);

        Class<?> rawType = Util.getRawType(setType);
        m_setClass = (Class<? extends Set<E>>) rawType;

        Factory<E> factory;
        boolean isImmutable;

        if (rawType == Set.class) {
            // LinkedHashSet keeps insertion order, so decoded elements stay in the order they were
            // read.
            factory = (() -> new LinkedHashSet<E>());
            isImmutable = false;
        }
        else if (rawType == ImmutableSet.class) {
            factory = (() -> new LinkedHashSet<E>());
            isImmutable = true;
        }
        else if (rawType == SortedSet.class || rawType == NavigableSet.class) {
            factory = (() -> new SortedArraySet<E>());
            isImmutable = false;
        }
        else {
            Constructor<? extends Set<E>> ctor;

            try {
                // getDeclaredConstructor also finds non-public constructors, and setAccessible
                // below allows calling them. A missing constructor fails here as GDCException
                // rather than at decode time.
                ctor = m_setClass.getDeclaredConstructor();
            } catch (ReflectiveOperationException e) {
                throw new GDCException(e, "class %s has no default constructor", m_setClass.getName());
            }

            ctor.setAccessible(true);
            // Reflective failures during creation are rethrown as GDCInstantiationException, the
            // only checked exception Factory declares.
            factory = (() -> { try { return ctor.newInstance(); } catch (ReflectiveOperationException e) { throw new GDCInstantiationException(e, "failed to instantiate %s", m_setClass.getName()); } });
            isImmutable = false;
        }

        m_factory = factory;
        m_immutable = isImmutable;
    }

    @Override
    public Set<E> cast(Object obj) {
        return m_setClass.cast(obj);
    }

    @Override
    public String getSignature(Predicate<TypeDefinition> definedUserTypePredicate) {
        StringBuilder sb = new StringBuilder();

        sb.append(Set.class.getSimpleName()).append('<');
        sb.append(getElementType().getSignature(definedUserTypePredicate));
        sb.append('>');

        return sb.toString();
    }

    @Override
    public Set<E> decode(GDRDecoder decoder) throws GDRDecodingException {
        Set<E> set = super.decode(decoder);
        // The copy is made only after the inherited decode has filled the mutable set.
        if (m_immutable)
            set = Immutable.copySet(set);

        return set;
    }

    @Override
    Set<E> copyDefaultValue(Set<E> value) throws GDCInstantiationException {
        // Only an empty, non-null default is accepted, so a default holding one element throws
        // IllegalArgumentException. Immutable sets get the shared empty set; other sets get a
        // fresh instance from the factory.
        if (value == null || !value.isEmpty())
            throw new IllegalArgumentException("invalid default value");

        return m_immutable ? Immutable.<E>emptySet() : m_factory.newInstance();
    }

    @Override
    protected Set<E> newInstance() throws GDCInstantiationException {
        return m_factory.newInstance();
    }

    @FunctionalInterface
    private interface Factory<E> {
        Set<E> newInstance() throws GDCInstantiationException;
    }

    private final Class<? extends Set<E>> m_setClass;
    private final boolean m_immutable;
    private final Factory<E> m_factory;
}
