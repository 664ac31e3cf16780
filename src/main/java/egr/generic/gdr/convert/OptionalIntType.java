package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.TypeDefinition;

import java.util.OptionalInt;
import java.util.function.Predicate;

/**
 * OPTIONAL<INT> type that represents a wrapper type that represents an
 * additional empty state for {@code Integer} type.
 */
final class OptionalIntType extends TemplateType<OptionalInt> {

    private final OptionalInt m_defaultValue;

    /**
     * Initializes a new {@link OptionalIntType} instance.
     */
    OptionalIntType() {
        // With no default given, empty decoded values stay empty.
        this(OptionalInt.empty());
    }

    /**
     * Initializes a new {@link OptionalIntType} instance.
     * 
     * @param defaultValue is the default value
     */
    OptionalIntType(OptionalInt defaultValue) {
        // Always reports the shared INSTANCE as its info, whatever default it was built with.
        super(OptionalIntTypeInfo.INSTANCE);

        assert (defaultValue != null) : "null pointer: defaultValue";

        m_defaultValue = defaultValue;
    }

    @Override
    public OptionalInt cast(Object value) {
        return (OptionalInt) value;
    }

    @Override
    public String getSignature(Predicate<TypeDefinition> visit) {
        // Same signature as a nullable Integer; the empty state stands for null.
        return "Integer?";
    }

    @Override
    public void encode(GDREncoder encoder, OptionalInt oi)
        throws GDREncodingException {

        encoder.encodeOptional(oi);
    }

    @Override
    public OptionalInt decode(GDRDecoder decoder)
        throws GDRDecodingException {

        var oi = decoder.decodeOptionalInt();
        // An empty decoded value is replaced by the default; a present value is returned
        // unchanged.
        return (oi.isPresent() ? oi : m_defaultValue);
    }

    @Override
    public boolean isPresent(OptionalInt oi) {
        return oi.isPresent();
    }

    @Override
    OptionalInt copyDefaultValue(OptionalInt defaultValue) {
        // OptionalInt is immutable, so the default is shared rather than copied.
        return defaultValue;
    }

    @Override
    void resolveReferencedTypes(GDCContext.Builder context) throws GDCException {
        // does nothing
    }

    @Override
    OptionalInt getDefaultValue() {
        return m_defaultValue;
    }
}
