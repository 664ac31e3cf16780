/*
 * Encodes and decodes OptionalDouble values under the fixed signature Double?, with an empty
 * optional standing for null. On decode, an empty value from the wire is replaced by the default
 * given at construction. Equality treats two empties as equal and compares present values with
 * BasicType.doubleEquals.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.TypeDefinition;

import java.util.OptionalDouble;
import java.util.function.Predicate;

/**
 * OPTIONAL<DOUBLE> type that represents a wrapper type that represents an
 * additional empty state for {@code Double} type.
 */
final class OptionalDoubleType extends TemplateType<OptionalDouble> {

    private final OptionalDouble m_defaultValue;

    /**
     * Initializes a new {@link OptionalDoubleType} instance.
     *
     * @param defaultValue is the default value
     */
    OptionalDoubleType(OptionalDouble defaultValue) {
        // Always reports the shared INSTANCE info, whatever default this datatype carries.
        super(OptionalDoubleTypeInfo.INSTANCE);

        assert (defaultValue != null) : "null pointer: defaultValue";

        m_defaultValue = defaultValue;
    }

    @Override
    public OptionalDouble cast(Object value) {
        return (OptionalDouble) value;
    }

    @Override
    public String getSignature(Predicate<TypeDefinition> visit) {
        return "Double?";
    }

    @Override
    public void encode(GDREncoder encoder, OptionalDouble od)
        throws GDREncodingException {

        encoder.encodeOptional(od);
    }

    @Override
    public OptionalDouble decode(GDRDecoder decoder)
        throws GDRDecodingException {

        var od = decoder.decodeOptionalDouble();
        // With a default of OptionalDouble.of(1.5), an empty value on the wire decodes as 1.5.
        // With an empty default it stays empty.
        return (od.isPresent() ? od : m_defaultValue);
    }

    @Override
    public boolean isPresent(OptionalDouble od) {
        return od.isPresent();
    }

    @Override
    public boolean equals(OptionalDouble x, OptionalDouble y) {
        boolean xNull = x.isEmpty();
        boolean yNull = y.isEmpty();

        // Two empties are equal, and one empty with one present are not. The doubles are compared
        // only when both hold a value.
        return (xNull || yNull) ? (xNull && yNull)
            : BasicType.doubleEquals(x.getAsDouble(), y.getAsDouble());
    }

    @Override
    OptionalDouble copyDefaultValue(OptionalDouble defaultValue) {
        // OptionalDouble is immutable, so the default is returned without copying.
        return defaultValue;
    }

    @Override
    void resolveReferencedTypes(GDCContext.Builder context) throws GDCException {
        // does nothing
    }

    @Override
    OptionalDouble getDefaultValue() {
        return m_defaultValue;
    }
}
