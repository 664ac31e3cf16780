/*
 * Converts Java Optional values for GDR by handing each present element to a wrapped base
 * Datatype. Encoding passes the Optional and the base type to the encoder. Decoding swaps an empty
 * result for the default value supplied by OptionalTypeInfo, and that default may itself be empty.
 * A base signature S becomes the signature S?.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.TypeDefinition;

import java.util.Optional;
import java.util.function.Predicate;

final class OptionalType<T> extends TemplateType<Optional<T>> {
    OptionalType(OptionalTypeInfo<T> typeInfo, Datatype<T> baseType, Optional<T> defaultValue) {
        super(typeInfo);

        // Both arguments must be non-null; an absent default is written as Optional.empty(), never
        // as null.
        assert baseType != null && defaultValue != null;

        m_baseType = baseType;
        m_defaultValue = defaultValue;
    }

    @Override
    public Optional<T> cast(Object obj) {
        // An empty Optional reaches the base cast as null, and a null result becomes
        // Optional.empty(). An argument that is not an Optional throws ClassCastException.
        T element = m_baseType.cast(((Optional<?>) obj).orElse(null));

        return Optional.ofNullable(element);
    }

    @Override
    public String getSignature(Predicate<TypeDefinition> definedUserTypePredicate) {
        return m_baseType.getSignature(definedUserTypePredicate) + '?';
    }

    @Override
    public void autoClose(Optional<T> value) throws Exception {
        if (value.isPresent())
            m_baseType.autoClose(value.get());
    }

    @Override
    public void encode(GDREncoder encoder, Optional<T> value) throws GDREncodingException {
        encoder.encodeOptional(value, m_baseType);
    }

    @Override
    public Optional<T> decode(GDRDecoder decoder) throws GDRDecodingException {
        Optional<T> value = decoder.decodeOptional(m_baseType);

        // Only an empty decoded value is replaced; a present value is returned as decoded, even
        // when a default exists.
        return value.isPresent() ? value : m_defaultValue;
    }

    @Override
    public boolean isPresent(Optional<T> value) {
        return value.isPresent();
    }

    @Override
    public boolean equals(Optional<T> lhs, Optional<T> rhs) {
        // Two empties are equal, one empty and one present are unequal, and two present values are
        // compared by the base type.
        boolean lempty = lhs.isEmpty();
        boolean rempty = rhs.isEmpty();

        if (!lempty && !rempty)
            return m_baseType.equals(lhs.get(), rhs.get());
        else
            return (lempty && rempty);
    }

    @Override
    Optional<T> copyDefaultValue(Optional<T> value) throws GDCInstantiationException {
        // The contained element is copied by the base type and rewrapped; an empty Optional is
        // returned as it is.
        return value.isPresent()
                ? Optional.of(m_baseType.copyDefaultValue(value.get()))
                : value;
    }

    @Override
    void resolveReferencedTypes(GDCContext.Builder builder) throws GDCException {
        m_baseType.resolveReferencedTypes(builder);
    }

    @Override
    Optional<T> getDefaultValue() {
        return m_defaultValue;
    }

    private final Datatype<T> m_baseType;
    private final Optional<T> m_defaultValue;
}
