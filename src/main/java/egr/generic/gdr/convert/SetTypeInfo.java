/*
 * Describes a Java Set type for conversion and creates SetType datatypes from it. Construction
 * rejects a generic SortedSet type whose element raw type does not implement Comparable. The
 * default value is an empty immutable set.
 */
package egr.generic.gdr.convert;

import egr.generic.Immutable;

import java.lang.reflect.Type;
import java.util.Set;
import java.util.SortedSet;

final class SetTypeInfo<E> extends CollectionTypeInfoBase<E, Set<E>> {
    SetTypeInfo(Type javaType, TypeInfo<E> elemTypeInfo) throws GDCException {
        super(javaType, getSetType(), elemTypeInfo);

        Class<?> cls = Util.getRawType(javaType);

        if (SortedSet.class.isAssignableFrom(cls)) {
            // The check applies only to SortedSet classes that declare type parameters. For
            // example, SortedSet<Object> fails because Object does not implement Comparable.
            int nargs = cls.getTypeParameters().length;

            if (nargs != 0 && !Comparable.class.isAssignableFrom(elemTypeInfo.getRawType()))
                throw new GDCException("element type of %s must be comparable", javaType.getTypeName());
        }
    }

    @Override
    Datatype<Set<E>> newDatatype(GDCContext.Builder builder) throws GDCException {
        return new SetType<E>(this);
    }

    @Override
    protected Set<E> getEmptyDefaultValue() {
        return Immutable.emptySet();
    }

    private static <E> Class<Set<E>> getSetType() {
        @SuppressWarnings("unchecked")
        final Class<Set<E>> cls = (Class<Set<E>>) (Class<?>) Set.class;
        return cls;
    }
}
