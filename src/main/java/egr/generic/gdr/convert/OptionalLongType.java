/*
 * Encodes and decodes OptionalLong values under the fixed signature Long?, treating an empty
 * optional as the null state. Decoding replaces an empty value from the wire with the default
 * chosen at construction. The shared OptionalLongTypeInfo.INSTANCE is reported as its info,
 * regardless of that default.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.TypeDefinition;

import java.util.OptionalLong;
import java.util.function.Predicate;

/**
 * OPTIONAL<INT64> type that represents a wrapper type that represents an
 * additional empty state for {@code Long} type.
 */
final class OptionalLongType extends TemplateType<OptionalLong> {

    private final OptionalLong m_defaultValue;

    /**
     * Initializes a new {@link OptionalLongType} instance.
     * 
     * @param defaultValue is the default value
     */
    OptionalLongType(OptionalLong defaultValue) {
        super(OptionalLongTypeInfo.INSTANCE);

        // The default must be an OptionalLong object; an empty optional, not null, means there is
        // no default.
        assert (defaultValue != null) : "null pointer: defaultValue";

        m_defaultValue = defaultValue;
    }

    @Override
    public OptionalLong cast(Object value) {
        return (OptionalLong) value;
    }

    @Override
    public String getSignature(Predicate<TypeDefinition> visit) {
        return "Long?";
    }

    @Override
    public void encode(GDREncoder encoder, OptionalLong x)
        throws GDREncodingException {

        encoder.encodeOptional(x);
    }

    @Override
    public OptionalLong decode(GDRDecoder decoder)
        throws GDRDecodingException {

        var x = decoder.decodeOptionalLong();
        // With a default of OptionalLong.of(7), an empty value decodes as 7. The result can be
        // empty only when the default is empty.
        return (x.isPresent() ? x : m_defaultValue);
    }

    @Override
    public boolean isPresent(OptionalLong x) {
        return x.isPresent();
    }

    @Override
    OptionalLong copyDefaultValue(OptionalLong defaultValue) {
        // OptionalLong is immutable, so returning the same instance is enough.
        return defaultValue;
    }

    @Override
    void resolveReferencedTypes(GDCContext.Builder context) throws GDCException {
        // does nothing
    }

    @Override
    OptionalLong getDefaultValue() {
        return m_defaultValue;
    }
}
