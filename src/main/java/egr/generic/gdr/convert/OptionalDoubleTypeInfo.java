/*
 * Describes the OptionalDouble type, whose only varying state is its default value. The shared
 * INSTANCE has an empty default. applyNullable derives a copy with a parsed default when default
 * text is given, and newDatatype passes that default to a new OptionalDoubleType. Equality and
 * hashing depend only on the default, so infos with equal defaults are interchangeable as keys.
 */
package egr.generic.gdr.convert;

import java.util.Optional;
import java.util.OptionalDouble;

/**
 * A {@link TypeInfo} for {@link OptionalDouble}.
 */
final class OptionalDoubleTypeInfo extends TypeInfo<OptionalDouble> {

    private final OptionalDouble m_defaultValue;

    /**
     * Initializes a new OptionalDoubleTypeInfo instance.
     */
    private OptionalDoubleTypeInfo() {
        super(OptionalDouble.class, OptionalDouble.class);
        m_defaultValue = OptionalDouble.empty();
    }

    /**
     * Initializes a new Double?TypeInfo instance.
     *
     * @param baseTypeInfo is the type info to copy
     * @param defaultValue is the default value
     */
    private OptionalDoubleTypeInfo(OptionalDoubleTypeInfo baseTypeInfo,
        OptionalDouble defaultValue) {

        // Copies the type data of the base info, so only the default differs.
        super(baseTypeInfo);

        m_defaultValue = defaultValue;
    }

    /**
     * A global constant Double?TypeInfo information.
     */
    static final OptionalDoubleTypeInfo INSTANCE = new OptionalDoubleTypeInfo();

    @Override
    public boolean equals(Object obj) {
        // INSTANCE equals any copy whose default is also empty.
        return (obj instanceof OptionalDoubleTypeInfo info
            && m_defaultValue.equals(info.m_defaultValue));
    }

    @Override
    public int hashCode() {
        return 205 + m_defaultValue.hashCode();
    }

    @Override
    public boolean isPrimitive() {
        // Never primitive; it is nullable because the empty optional plays the role of null.
        return false;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public boolean isAutoCloseable() {
        return false;
    }

    @Override
    OptionalDouble parseDefaultValue(String defaultValue)
        throws GDCException {

        // The text is parsed by the DOUBLE primitive info, whose GDCException passes through, and
        // the result is then wrapped. A string it reads as 2.5 gives OptionalDouble.of(2.5).
        return OptionalDouble.of(
            PrimitiveTypeInfo.DOUBLE.parseDefaultValue(defaultValue).doubleValue());
    }

    @Override
    OptionalDouble getDefaultValue() {
        return m_defaultValue;
    }

    @Override
    TypeInfo<OptionalDouble> applyNullable(Optional<String> defaultValue)
        throws GDCException {

        // Without default text, the receiver is returned unchanged and keeps its empty default.
        return (defaultValue.isPresent() ? new OptionalDoubleTypeInfo(this,
            parseDefaultValue(defaultValue.get())) : this);
    }

    @Override
    Datatype<OptionalDouble> newDatatype(GDCContext.Builder context)
        throws GDCException {

        return new OptionalDoubleType(m_defaultValue);
    }
}
