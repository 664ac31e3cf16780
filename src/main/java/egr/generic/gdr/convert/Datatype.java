package egr.generic.gdr.convert;

import egr.generic.Predicates;
import egr.generic.gdr.DecodingFunction;
import egr.generic.gdr.EncodingFunction;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.TypeDefinition;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Represents a datatype in an GDC context and provides functionality to serialize values of the datatype from
 * instances of the corresponding Java type.
 */
public abstract class Datatype<T> implements EncodingFunction<T>, DecodingFunction<T>
{
    /**
     * Stored once from the constructor argument; the assert is the only null check, so a null
     * TypeInfo surfaces here only when assertions are enabled.
     */
    private final TypeInfo<T>       m_typeInfo; // never change, never null
    private final boolean           m_autoCloseable; // never change

    private static final Datatype<?>[] s_emptyArray = new Datatype<?>[0];

    // Constructor
    //=========================================================================
    Datatype(TypeInfo<T> typeInfo)
    {
        assert(typeInfo != null);
        m_typeInfo = typeInfo;
        // Read once at construction, so isAutoCloseable() keeps returning this value even if the
        // TypeInfo would answer differently later.
        m_autoCloseable = typeInfo.isAutoCloseable();
    }

    // Base class methods
    //=========================================================================
    @Override
    public final String toString()
    {
        return getSignature();
    }

    //! Returns the TypeInfo object associated with this type.
    public final TypeInfo<T> getTypeInfo() { return m_typeInfo; }

    //! Casts the specified object to type instance.
    public abstract T cast(Object obj);

    /**
     * Returns the GIDL type signature of this type.
     * 
     * @return GIDL type signature
     */
    public final String getSignature() { return getSignature(Predicates.alwaysFalse()); }
    /**
     * The predicate picks which referenced definitions to expand; the no-argument form passes an
     * always-false predicate, so none is selected.
     */
    public abstract String getSignature(Predicate<TypeDefinition> expandPredicate);

    //! Checks if this type is auto-closeable.
    public final boolean isAutoCloseable() { return m_autoCloseable; }

    //! Called by GDC framework when the instance of type T must be disposed.
    /*!
     * The default implementation does nothing.
     */
    public void autoClose(T obj) throws Exception
    {
    }

    // Abstract methods
    //=========================================================================
    @Override
    public abstract void encode(GDREncoder encoder, T value) throws GDREncodingException;

    @Override
    public abstract T decode(GDRDecoder decoder) throws GDRDecodingException;

    /**
     * Decodes exactly as decode() unless a subtype overrides it.
     */
    public T decodeStreaming(GDRDecoder decoder) throws GDRDecodingException
    {
        return decode(decoder);
    }

    // Public interface
    //=========================================================================
    public boolean isPresent(T value) { return value != null; }
    /**
     * x must not be null; Element only calls this with a non-null default as x.
     */
    public boolean equals(T x, T y) { return x.equals(y); }
    /**
     * One shared zero-length array; it holds no elements, so the unchecked cast cannot produce a
     * wrongly typed element.
     */
    public static <T> Datatype<T>[] emptyArray() { return (Datatype<T>[])s_emptyArray; }

    // Implementation
    //=========================================================================
    T copyDefaultValue(T defValue) throws GDCInstantiationException
    {
        // Returns the shared default itself; a subtype whose values can change must override this
        // so objects do not share one instance.
        return defValue;
    }

    void encodeElement(GDREncoder encoder, Object obj, Element<T> element) throws GDREncodingException
    {
        encode(encoder, element.get(obj));
    }

    void decodeElement(GDRDecoder decoder, Object obj, Element<T> element) throws GDRDecodingException
    {
        element.set(obj, decode(decoder));
    }

    final void decodeField(GDRDecoder decoder, Object obj, Field field) throws GDRDecodingException
    {
        try
        {
            decodeFieldImpl(decoder, obj, field);
        }
        catch(ReflectiveOperationException ex)
        {
            // Reflection failures are rethrown with the field name and declaring class so the bad
            // mapping can be found.
            throw new GDCElementWriteException(ex, "failed to set field '%s' of type %s",
                    field.getName(), field.getDeclaringClass().getName());
        }
    }

    abstract void resolveReferencedTypes(GDCContext.Builder builder) throws GDCException;

    T getDefaultValue()
    {
        return null;
    }

    protected void decodeFieldImpl(GDRDecoder decoder, Object obj, Field field)
            throws GDRDecodingException, ReflectiveOperationException
    {
        field.set(obj, decode(decoder));
    }
}
