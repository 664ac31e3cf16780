package egr.generic.gdr.convert;

import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.gdr.convert.annotation.GDCNullable;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Class <code>TypeInfo</code> supports mapping Java types to GDR type definitions. This class also provides support for
 * parsing default values for nullable Java types.
 *
 * @param <T> the Java type that the class maps to a GDR type definition
 */
public abstract class TypeInfo<T> {
    /**
     * Constructs a {@link TypeInfo} with the specified Java type parameters.
     *
     * @param javaType the Java type
     * @param rawType the raw (erased) Java type
     */
    TypeInfo(Type javaType, Class<T> rawType) {
        m_type = javaType;
        m_rawType = rawType;
    }

    /**
     * Used by derived infos that keep the same Java and raw type but change other state, such as
     * the default value.
     */
    TypeInfo(TypeInfo<T> other) {
        m_type = other.m_type;
        m_rawType = other.m_rawType;
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    /**
     * Gets the Java type represented by this {@linkplain TypeInfo}.
     *
     * @return the Java type represented by this {@linkplain TypeInfo}
     */
    public final Type getType() {
        return m_type;
    }

    /**
     * Gets the raw type of the Java type represented by this {@linkplain TypeInfo}.
     *
     * @return the raw type of the Java type represented by this {@linkplain TypeInfo}
     */
    public final Class<T> getRawType() {
        return m_rawType;
    }

    /**
     * Gets the name of the type represented by this {@linkplain TypeInfo}. For example, for
     * <samp>ArrayList&lt;String&gt;</samp>, the type name is <samp>java.util.ArrayList&lt;java.lang.String&gt;</samp>.
     * @return the name of the type represented by this {@linkplain TypeInfo}
     */
    public final String getTypeName() {
        return m_type.getTypeName();
    }

    /**
     * Determines if the Java type represented by this {@linkplain TypeInfo} is a primitive type.
     *
     * @return <code>true</code> if the Java type represented by this {@linkplain TypeInfo} is a primitive type,
     *         otherwise <code>false</code>
     */
    public boolean isPrimitive() {
        return false;
    }

    /**
     * Determines if the class represented by this {@linkplain TypeInfo} supports the use of {@link GDCNullable}.
     *
     * @return <code>true</code> if the Java type represented by this {@linkplain TypeInfo} supports the use of
     *         {@link GDCNullable}, otherwise <code>false</code>
     */
    public boolean isNullable() {
        return false;
    }

    /**
     * Determines if the Java type represented by this {@linkplain TypeInfo} is an automatically closeable type.
     *
     * @return <code>true</code> if the Java type represented by this {@linkplain TypeInfo} is a automatically closeable
     *         type, otherwise <code>false</code>
     * @see AutoCloseable
     */
    public abstract boolean isAutoCloseable();

    BasicTypeInfo<T> asBasicTypeInfo() {
        return null;
    }

    final T parseDefaultValue(Optional<String> str) throws GDCException {
        // An absent string means no default, which is null.
        return str.isPresent() ? parseDefaultValue(str.get()) : null;
    }

    T parseDefaultValue(String str) throws GDCException {
        throw new GDCException("type %s does not allow specification of a default value", getTypeName());
    }

    T getDefaultValue() {
        return null;
    }

    TypeInfo<T> applyNullable(Optional<String> str) throws GDCException {
        // Wraps this type in NullableTypeInfo. Types that disallow defaults throw only when a
        // string is present.
        return new NullableTypeInfo<>(this, parseDefaultValue(str));
    }

    abstract Datatype<T> newDatatype(GDCContext.Builder builder) throws GDCException;

    /**
     * Constructs a {@linkplain TypeInfo} instance based on the specified Java class. The specified class must be either
     * a primitive, value, enumeration or user-defined class type.
     *
     * @param cls the Java class
     * @return a {@linkplain TypeInfo} based on the specified Java class
     * @throws GDCException if the Java class is not supported
     */
    public static TypeInfo<?> get(Class<?> cls) throws GDCException {
        // Primitives come from a fixed table. All other classes go through the reference lookup.
        if (cls.isPrimitive())
            return PrimitiveTypeInfo.getInstance(cls);

        return getReferenceTypeInfoImpl(cls);
    }

    /**
     * Constructs a {@linkplain TypeInfo} instance based on the specified Java reference class. The specified class must
     * be either a value, enumeration, or user-defined class type.
     *
     * @param <T> the Java reference class type
     * @param cls the Java reference class
     * @return a {@linkplain TypeInfo} based on the specified Java reference class
     * @throws GDCException if the Java reference class is not supported
     * @throws IllegalArgumentException if the specified class is a primitive type
     */
    public static <T> TypeInfo<T> getReferenceTypeInfo(Class<T> cls) throws GDCException {
        if (cls.isPrimitive())
            throw new IllegalArgumentException("argument must not be a primitive type");

        return getReferenceTypeInfoImpl(cls);
    }

    /**
     * Constructs a {@linkplain TypeInfo} instance based on the specified Java type.
     *
     * @param javaType the Java type
     * @return a {@linkplain TypeInfo} based on the specified Java type
     * @throws GDCException if the Java type is not supported
     */
    public static TypeInfo<?> get(AnnotatedType javaType) throws GDCException {
        // Collections, maps and Optional are recognised first. Only then is the type looked up as
        // a plain class.
        TypeInfo<?> typeInfo = getTemplateTypeInfo(javaType);

        if (typeInfo == null) {
            Type type = javaType.getType();

            // Parameterized or variable types that are not collections, maps or Optional are
            // rejected.
            if (!(type instanceof Class<?>))
                throw newTypeNotSupportedException(type);

            typeInfo = get((Class<?>) type);
        }

        // The annotation is applied after the base info is resolved, so it can wrap a template
        // type as well as a class.
        GDCNullable nullableAnno = javaType.getAnnotation(GDCNullable.class);

        if (nullableAnno != null) {
            String defaultValue = nullableAnno.value();

            // "\uffff" marks an annotation without a default value
            typeInfo = typeInfo.applyNullable(defaultValue.equals("\uffff") ? Optional.empty() : Optional.of(defaultValue));
        }

        return typeInfo;
    }

    private static TypeInfo<?> getTemplateTypeInfo(AnnotatedType javaType) throws GDCException {
        Type type = javaType.getType();
        ImmutableMap<TypeVariable<?>, AnnotatedType> typeArgs = Immutable.emptyMap();

        // Both searches start from an empty variable map, so only arguments bound in javaType
        // itself are resolved.
        AnnotatedType[] collectionTypes = Util.resolveTypeVars(typeArgs, javaType, Collection.class);
        AnnotatedType[] mapTypes = Util.resolveTypeVars(typeArgs, javaType, Map.class);

        // A type that is both a Collection and a Map is ambiguous and is rejected.
        if (collectionTypes != null && mapTypes != null)
            throw new GDCException("type %s not supported (implements both %s and %s)",
                    type.getTypeName(), Collection.class.getName(), Map.class.getName());

        if (collectionTypes != null)
            return CollectionTypeInfo.newInstance(type, get(collectionTypes[0]));

        if (mapTypes != null) {
            TypeInfo<?> keyTypeInfo = get(mapTypes[0]);
            TypeInfo<?> valueTypeInfo = get(mapTypes[1]);

            return new MapTypeInfo<>(type, keyTypeInfo, valueTypeInfo);
        }

        // Optional is checked only after Collection and Map.
        AnnotatedType[] optionalTypes = Util.resolveTypeVars(typeArgs, javaType, Optional.class);

        if (optionalTypes != null) {
            TypeInfo<?> typeInfo = get(optionalTypes[0]);

            return new OptionalTypeInfo<>(type, typeInfo);
        }

        return null;
    }

    private static <T> TypeInfo<T> getReferenceTypeInfoImpl(Class<T> cls) throws GDCException {
        assert !cls.isPrimitive();

        @SuppressWarnings("unchecked")
        TypeInfo<T> typeInfo = (TypeInfo<T>) getPredefinedReferenceTypeMap().get(cls);

        if (typeInfo == null) {
            if (cls.isEnum())
                typeInfo = EnumTypeInfo.newInstance(cls);
            else if (Util.isGDCClassType(cls))
                typeInfo = new StructuredTypeInfo<T>(cls);
            else
                throw newTypeNotSupportedException(cls);
        }

        return typeInfo;
    }

    private static GDCException newTypeNotSupportedException(Type type) {
        return new GDCException("type %s not supported", type.getTypeName());
    }

    private static ImmutableMap<Class<?>, TypeInfo<?>> getPredefinedReferenceTypeMap() {
        // Built on first use without synchronization. Concurrent first calls may each build the
        // map from the same constants.
        ImmutableMap<Class<?>, TypeInfo<?>> map = s_predefRefTypeMap;

        if (map == null)
            s_predefRefTypeMap = map = constructPredefinedReferenceTypeMap();

        return map;
    }

    private static ImmutableMap<Class<?>, TypeInfo<?>> constructPredefinedReferenceTypeMap() {
        // The generic add keys each entry by its own raw type, so key and info always agree.
        var builder = new HashMap<Class<?>, TypeInfo<?>>() {
            <T> void add(TypeInfo<T> typeInfo) {
                put(typeInfo.getRawType(), typeInfo);
            }
        };

        // Object maps to a structured type info, not a basic one.
        builder.add(StructuredTypeInfo.OBJECT_INSTANCE);

        for (BasicTypeInfo<?> typeInfo : BasicTypeInfo.getBasicTypeInfoMap().values()) {
            builder.add(typeInfo);
        }

        // OptionalInt, OptionalLong and OptionalDouble are not generic Optional, so each has its
        // own predefined info.
        builder.add(OptionalIntTypeInfo.INSTANCE);
        builder.add(OptionalLongTypeInfo.INSTANCE);
        builder.add(OptionalDoubleTypeInfo.INSTANCE);

        // Stored as an immutable copy, so the cached map cannot change after publication.
        return Immutable.copyMap(builder);
    }

    private final Type m_type;
    private final Class<T> m_rawType;

    private static ImmutableMap<Class<?>, TypeInfo<?>> s_predefRefTypeMap = null;
}
