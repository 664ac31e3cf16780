/*
 * Describes an enum class as a TypeInfo whose type and raw type are both the enum class. Two such
 * infos are equal when their types are equal, they are never auto-closeable, and default values
 * are parsed by constant name.
 */
package egr.generic.gdr.convert;

final class EnumTypeInfo<E extends Enum<E>> extends TypeInfo<E>
{
    // Constructor
    //=========================================================================
    EnumTypeInfo(Class<E> rawType) throws GDCException
    {
        super(rawType, rawType);
    }

    // Base class methods
    //=========================================================================
    @Override
    public boolean equals(Object obj)
    {
        // Equality on the type lets lookups and Factory's field type check match separately
        // created infos for the same enum.
        return obj instanceof EnumTypeInfo<?> info && getType().equals(info.getType());
    }

    @Override
    public int hashCode()
    {
        return getType().hashCode();
    }

    @Override
    public boolean isAutoCloseable()
    {
        return false;
    }

    // TypeInfo methods
    //=========================================================================
    @Override
    E parseDefaultValue(String value) throws GDCException
    {
        // Matching is exact and case-sensitive: "RED" gives the constant RED, while "red" falls
        // through to the exception.
        for(Enum<?> e : getRawType().getEnumConstants())
        {
            if(value.equals(e.name()))
            {
                return (E)e;
            }
        }
        throw new GDCException("'%s' is not a valid default value for type %s", value, getTypeName());
    }

    @Override
    Datatype<E> newDatatype(GDCContext.Builder builder) throws GDCException
    {
        return EnumType.<E>newInstance(this);
    }

    // Implementation
    //=========================================================================
    static <T, E extends Enum<E>> TypeInfo<T> newInstance(Class<T> rawType) throws GDCException
    {
        // Non-enum classes are rejected here, before the unchecked cast could hide the error.
        if(!rawType.isEnum())
        {
            throw egr.generic.Util.gNewIllegalArgumentException("enum type expected, got %s", rawType.getName());
        }

        return (TypeInfo<T>)new EnumTypeInfo<E>((Class<E>)rawType);
    }
}
