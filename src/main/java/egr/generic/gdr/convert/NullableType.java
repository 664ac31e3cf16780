package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.TypeDefinition;

import java.util.function.Predicate;

/**
 * A wrapper for {@link Datatype} that represents a nullable type.
 *
 * @param <T> the represented type
 */
final class NullableType<T> extends TemplateType<T> {

    /**
     * The represented "base" type.
     */
    private final Datatype<T> m_baseType;

    /**
     * The default value used for {@code null} objects, or {@code null} if no
     * default value is provided.
     */
    private final T m_defaultValue;

    /**
     * Initializes a new {@link NullableType} instance.
     *
     * @param typeInfo the type info
     * @param baseType the {@link Datatype} owned by the new instance
     * @param defaultValue the default value for new instance, or {@code null} if
     * no default value is provided
     */
    NullableType(NullableTypeInfo<T> typeInfo,
        Datatype<T> baseType,
        T defaultValue) {

        super(typeInfo);

        // The base type is required; every operation delegates to it.
        assert (baseType != null) : "null pointer: baseType";

        m_baseType = baseType;
        m_defaultValue = defaultValue;
    }

    @Override
    public T cast(Object value) {
        return m_baseType.cast(value);
    }

    @Override
    public String getSignature(Predicate<TypeDefinition> visit) {
        // Appends '?' to the base signature, e.g. "Map<String, Integer>" becomes "Map<String,
        // Integer>?".
        return m_baseType.getSignature(visit) + '?';
    }

    @Override
    public void autoClose(T value) throws Exception {
        // A null value has nothing to close, so the base type is never given null here.
        if (value != null) {
            m_baseType.autoClose(value);
        }
    }

    @Override
    public void encode(GDREncoder encoder, T value) throws GDREncodingException {
        encoder.encodeNullable(value, m_baseType);
    }

    @Override
    public T decode(GDRDecoder decoder) throws GDRDecodingException {
        var value = decoder.<T>decodeNullable(m_baseType);
        // A decoded null is replaced by the default, so with a non-null default decode never
        // returns null.
        return (value == null ? m_defaultValue : value);
    }

    @Override
    public T decodeStreaming(GDRDecoder decoder) throws GDRDecodingException {
        // The null marker is checked first; only a non-null value reaches the base streaming
        // decoder.
        return decoder.tryDecodeNull() ? m_defaultValue : m_baseType.decodeStreaming(decoder);
    }

    @Override
    T copyDefaultValue(T defaultValue) throws GDCInstantiationException {
        // A null default stays null without asking the base type, which matters because MapType
        // rejects null defaults.
        return (defaultValue != null) ? m_baseType.copyDefaultValue(defaultValue) : null;
    }

    @Override
    void resolveReferencedTypes(GDCContext.Builder context) throws GDCException {
        // This wrapper references nothing of its own, so resolution goes straight to the base
        // type.
        m_baseType.resolveReferencedTypes(context);
    }

    @Override
    T getDefaultValue() {
        return m_defaultValue;
    }
}
