/*
 * Describes a Java Optional<T> type as the TypeInfo of its element plus a default Optional, and
 * builds an OptionalType for a context builder. The first constructor starts with an empty
 * default. applyNullable with a string returns a copy whose default is the parsed value. Equality
 * and hashing include both the element info and the default, so variants with different defaults
 * are distinct.
 */
package egr.generic.gdr.convert;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

final class OptionalTypeInfo<T> extends TypeInfo<Optional<T>> {
    OptionalTypeInfo(Type javaType, TypeInfo<T> baseTypeInfo) {
        // A generic class literal cannot be written, so getOptionalType casts Optional.class to
        // Class<Optional<T>>.
        super(javaType, getOptionalType());

        m_baseTypeInfo = baseTypeInfo;
        m_defaultValue = Optional.empty();
    }

    OptionalTypeInfo(OptionalTypeInfo<T> other, Optional<T> defaultValue) {
        super(other);

        m_baseTypeInfo = other.m_baseTypeInfo;
        m_defaultValue = defaultValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OptionalTypeInfo<?>
                && m_baseTypeInfo.equals(((OptionalTypeInfo<?>) other).m_baseTypeInfo)
                && Objects.equals(m_defaultValue, ((OptionalTypeInfo<?>) other).m_defaultValue);
    }

    @Override
    public int hashCode() {
        // For example, with an element hash of 5, h is 120 and the result is 120*23 plus the hash
        // of the default.
        int h = 115 + m_baseTypeInfo.hashCode();

        return h*23 + Objects.hashCode(m_defaultValue);
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public boolean isAutoCloseable() {
        return m_baseTypeInfo.isAutoCloseable();
    }

    @Override
    Optional<T> parseDefaultValue(String str) throws GDCException {
        // The parsed element is always wrapped with Optional.of, so a parsed default is never
        // empty; Optional.of throws NullPointerException if the element parse returns null.
        return Optional.of(m_baseTypeInfo.parseDefaultValue(str));
    }

    @Override
    Optional<T> getDefaultValue() {
        return m_defaultValue;
    }

    @Override
    TypeInfo<Optional<T>> applyNullable(Optional<String> str) throws GDCException {
        // Optional already admits absence, so no NullableTypeInfo wrapper is added; without a
        // string this instance is returned unchanged.
        return str.isPresent()
                ? new OptionalTypeInfo<T>(this, parseDefaultValue(str.get()))
                : this;
    }

    @Override
    Datatype<Optional<T>> newDatatype(GDCContext.Builder builder) throws GDCException {
        // The element datatype comes from the builder, and the new OptionalType gets this info's
        // current default.
        Datatype<T> baseType = builder.<T>getOrAddTypeImpl(m_baseTypeInfo);

        return new OptionalType<T>(this, baseType, m_defaultValue);
    }

    private static <T> Class<Optional<T>> getOptionalType() {
        @SuppressWarnings("unchecked")
        final Class<Optional<T>> cls = (Class<Optional<T>>) (Class<?>) Optional.class;
        return cls;
    }

    private final TypeInfo<T> m_baseTypeInfo;
    private final Optional<T> m_defaultValue;
}
