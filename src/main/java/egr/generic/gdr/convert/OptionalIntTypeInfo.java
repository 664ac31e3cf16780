/*
 * Describes the OptionalInt type, with a default value as its only varying state. INSTANCE starts
 * with an empty default. applyNullable returns either INSTANCE itself or a copy holding a default
 * parsed as an int, and newDatatype hands that default to a new OptionalIntType. equals and
 * hashCode look only at the default.
 */
package egr.generic.gdr.convert;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * A {@link TypeInfo} for {@link OptionalInt}.
 */
final class OptionalIntTypeInfo extends TypeInfo<OptionalInt> {

    private final OptionalInt m_defaultValue;

    /**
     * Initializes a new OptionalIntTypeInfo instance.
     */
    private OptionalIntTypeInfo() {
        super(OptionalInt.class, OptionalInt.class);
        m_defaultValue = OptionalInt.empty();
    }

    /**
     * Initializes a new Integer?TypeInfo instance.
     *
     * @param baseTypeInfo is the type info to copy
     * @param defaultValue is the default value
     */
    private OptionalIntTypeInfo(OptionalIntTypeInfo baseTypeInfo,
        OptionalInt defaultValue) {

        // Reuses the type data of the base info, so only the default changes.
        super(baseTypeInfo);

        m_defaultValue = defaultValue;
    }

    /**
     * A global constant Integer?TypeInfo information.
     */
    static final OptionalIntTypeInfo INSTANCE = new OptionalIntTypeInfo();

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof OptionalIntTypeInfo info
            && m_defaultValue.equals(info.m_defaultValue));
    }

    @Override
    public int hashCode() {
        // Depends only on the default, matching equals. Empty OptionalInt and OptionalLong
        // defaults both hash to 205, but equals still tells them apart by class.
        return 205 + m_defaultValue.hashCode();
    }

    @Override
    public boolean isPrimitive() {
        // Not primitive, and nullable because an empty OptionalInt stands in for null.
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
    OptionalInt parseDefaultValue(String defaultValue)
        throws GDCException {

        // Parsing is delegated to the INT primitive info and any GDCException propagates. Text it
        // reads as 42 yields OptionalInt.of(42).
        return OptionalInt.of(PrimitiveTypeInfo.INT.parseDefaultValue(defaultValue).intValue());
    }

    @Override
    OptionalInt getDefaultValue() {
        return m_defaultValue;
    }

    @Override
    TypeInfo<OptionalInt> applyNullable(Optional<String> defaultValue)
        throws GDCException {

        // A present default text creates a new info; an absent one keeps this info and its current
        // default.
        return (defaultValue.isPresent() ? new OptionalIntTypeInfo(this,
            parseDefaultValue(defaultValue.get())) : this);
    }

    @Override
    Datatype<OptionalInt> newDatatype(GDCContext.Builder context)
        throws GDCException {

        return new OptionalIntType(m_defaultValue);
    }
}
