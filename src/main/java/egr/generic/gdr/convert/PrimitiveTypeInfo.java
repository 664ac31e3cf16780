/*
 * Provides one fixed TypeInfo singleton for each supported Java primitive, void included, pairing
 * the primitive class with its wrapper class. getInstance looks up a primitive Class in a map
 * built from these singletons. Primitives with no entry, such as char and byte, raise
 * GDCException. Marking a primitive with @GDCNullable requires an explicit default value before
 * the inherited nullable handling applies.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.convert.annotation.GDCNullable;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

final class PrimitiveTypeInfo<T> extends BasicTypeInfo<T> {
    private PrimitiveTypeInfo(Class<?> primitiveType, Class<T> wrapperType) {
        super(primitiveType, wrapperType);
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }

    @Override
    TypeInfo<T> applyNullable(Optional<String> str) throws GDCException {
        // A primitive cannot hold null, so @GDCNullable without a default value is rejected.
        if (!str.isPresent()) {
            throw new GDCException("use of @%s on primitive type %s requires specification of default value",
                    GDCNullable.class.getSimpleName(),
                    getTypeName());
        }

        return super.applyNullable(str);
    }

    static TypeInfo<?> getInstance(Class<?> cls) throws GDCException {
        assert cls.isPrimitive();

        // For char or byte the lookup returns null, which leads to the exception below.
        TypeInfo<?> typeInfo =  s_typeInfoMap.get(cls);

        if (typeInfo == null)
            throw new GDCException("type %s not supported", cls.getTypeName());

        return typeInfo;
    }

    static final TypeInfo<Void> VOID = new PrimitiveTypeInfo<Void>(void.class, Void.class);
    static final TypeInfo<Boolean> BOOLEAN = new PrimitiveTypeInfo<Boolean>(boolean.class, Boolean.class);
    static final TypeInfo<Short> SHORT = new PrimitiveTypeInfo<Short>(short.class, Short.class);
    static final TypeInfo<Integer> INT = new PrimitiveTypeInfo<Integer>(int.class, Integer.class);
    static final TypeInfo<Long> LONG = new PrimitiveTypeInfo<Long>(long.class, Long.class);
    static final TypeInfo<Float> FLOAT = new PrimitiveTypeInfo<Float>(float.class, Float.class);
    static final TypeInfo<Double> DOUBLE = new PrimitiveTypeInfo<Double>(double.class, Double.class);

    /**
     * Static initializers run in textual order, so the constants above are already set when the
     * map is built; declaring this field first would store nulls.
     */
    private static final Map<Class<?>, TypeInfo<?>> s_typeInfoMap = buildTypeInfoMap();

    private static Map<Class<?>, TypeInfo<?>> buildTypeInfoMap() {
        // Class objects compare by identity, so an IdentityHashMap gives the same lookups as an
        // equals-based map.
        Map<Class<?>, TypeInfo<?>> map = new IdentityHashMap<Class<?>, TypeInfo<?>>();

        map.put(void.class, VOID);
        map.put(boolean.class, BOOLEAN);
        map.put(short.class, SHORT);
        map.put(int.class, INT);
        map.put(long.class, LONG);
        map.put(float.class, FLOAT);
        map.put(double.class, DOUBLE);

        return map;
    }
}
