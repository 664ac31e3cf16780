/*
 * Describes the OptionalLong type, whose state beyond the shared type data is just a default
 * value. INSTANCE carries an empty default. applyNullable makes a copy with a default parsed as a
 * long, and newDatatype builds an OptionalLongType around whichever default the info holds.
 * Equality and hashing use only the class check and the default.
 */
package egr.generic.gdr.convert;

import java.util.Optional;
import java.util.OptionalLong;

/**
 * A {@link TypeInfo} for {@link OptionalLong}.
 */
final class OptionalLongTypeInfo extends TypeInfo<OptionalLong> {

    private final OptionalLong m_defaultValue;

    /**
     * Initializes a new OptionalLongTypeInfo instance.
     */
    private OptionalLongTypeInfo() {
        // Both the generic and raw type are OptionalLong.class, and the default starts empty.
        super(OptionalLong.class, OptionalLong.class);
        m_defaultValue = OptionalLong.empty();
    }

    /**
     * Initializes a new Long?TypeInfo instance.
     *
     * @param baseTypeInfo is the type info to copy
     * @param defaultValue is the default value
     */
    private OptionalLongTypeInfo(OptionalLongTypeInfo baseTypeInfo,
        OptionalLong defaultValue) {

        super(baseTypeInfo);

        m_defaultValue = defaultValue;
    }

    /**
     * A global constant Long?TypeInfo information.
     */
    static final OptionalLongTypeInfo INSTANCE = new OptionalLongTypeInfo();

    @Override
    public boolean equals(Object obj) {
        // An info of another class is never equal. Two OptionalLongTypeInfo objects are equal
        // exactly when their defaults are.
        return (obj instanceof OptionalLongTypeInfo info
            && m_defaultValue.equals(info.m_defaultValue));
    }

    @Override
    public int hashCode() {
        return 205 + m_defaultValue.hashCode();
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
        return false;
    }

    @Override
    OptionalLong parseDefaultValue(String defaultValue)
        throws GDCException {

        // The LONG primitive info does the parsing and its GDCException passes through. Text it
        // reads as 42 gives OptionalLong.of(42).
        return OptionalLong.of(PrimitiveTypeInfo.LONG.parseDefaultValue(defaultValue).longValue());
    }

    @Override
    OptionalLong getDefaultValue() {
        return m_defaultValue;
    }

    @Override
    TypeInfo<OptionalLong> applyNullable(Optional<String> defaultValue)
        throws GDCException {

        // Returns this info when no default text is given, otherwise a copy holding the parsed
        // default.
        return (defaultValue.isPresent() ? new OptionalLongTypeInfo(this,
            parseDefaultValue(defaultValue.get())) : this);
    }

    @Override
    Datatype<OptionalLong> newDatatype(GDCContext.Builder context)
        throws GDCException {

        // Each call builds a new datatype carrying this info's default.
        return new OptionalLongType(m_defaultValue);
    }
}
