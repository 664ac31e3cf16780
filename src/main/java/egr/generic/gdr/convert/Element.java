/*
 * Element describes one named, numbered member of a serialized object and moves its value between
 * a Java object and a GDR encoder or decoder through the getObject and setObject accessors that
 * subclasses supply. The constructor validates the name and ID taken from the GDCElement
 * annotation and parses its default value. resolveType must run before get, decode or
 * encodeMapElement, because the element's Datatype starts out unset. encodeMapElement writes a key
 * followed by the value, but leaves out values equal to the default; setDefaultValue fills an
 * element from that default. Elements compare by identity, so two elements with the same name and
 * ID stay distinct.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gidl.ElementDefinition;

import java.lang.reflect.AccessibleObject;
import java.util.Objects;
import java.util.Optional;

abstract class Element<T> implements ElementDefinition<T>
{
    final String name;
    final int id;
    final TypeInfo<T> typeInfo;

    private final T m_defaultValue;
    private final boolean m_nullable;
    private final boolean m_nonNullableNoDef; // no default value provided and type is not nullable
    private final boolean m_elemDefEqNullDef; // type is nullable and provided default value same as null/empty default

    /**
     * Null until resolveType runs; get, encodeMapElement and decode dereference it and would throw
     * NullPointerException before then.
     */
    private Datatype<T> m_type;

    // Constructor
    //=========================================================================
    Element(Class<?> declaringClass, TypeInfo<T> typeInfo, GDCElement ann, String implName) throws GDCException
    {
        String elemName = getName(declaringClass, ann, implName);
        int elemId = getId(declaringClass, ann, elemName);

        this.name = elemName;
        this.id = elemId;
        this.typeInfo = typeInfo;

        T defValue;
        try
        {
            defValue = typeInfo.parseDefaultValue(getDefaultValue(ann));
        }
        catch(GDCException ex)
        {
            // The class and element name are put in front of the parse error so the faulty
            // annotation can be found.
            ex.setMessagePrefix(declaringClass.getName() + ", element " + elemName + ": "); // print element name
            throw ex;
        }

        // For nullable reference types, a missing default becomes the type's empty default, and
        // the flag records whether the default equals that empty value, so an absent value can be
        // left out when encoding.
        if(typeInfo.isNullable() && !typeInfo.isPrimitive())
        {
            m_nullable = true;
            T empty = typeInfo.getDefaultValue();
            if(defValue == null)
            {
                defValue = empty;
            }
            m_nonNullableNoDef = false;
            m_elemDefEqNullDef = Objects.equals(defValue, empty);
        }
        else
        {
            // Primitive and non-nullable types keep the parsed default unchanged; with none, the
            // element is always encoded, and getAssignableDefaultValue throws if it must supply a
            // value.
            m_nullable = false;
            m_nonNullableNoDef = defValue == null;
            m_elemDefEqNullDef = false;
        }

        m_defaultValue = defValue;
    }

    // Base class methods
    //=========================================================================
    @Override
    public final boolean equals(Object obj)
    {
        // Factory keys an IdentityHashMap by elements, which matches this identity-based equality.
        return this == obj; // elements are compared by identity
    }

    @Override
    public final int hashCode()
    {
        // elements are compared by identity
        return System.identityHashCode(this);
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final Datatype<T> getType()
    {
        return m_type;
    }

    @Override
    public final int getId()
    {
        return id;
    }

    @Override
    public final T getDefaultValue()
    {
        return m_defaultValue;
    }

    @Override
    public final boolean isNullable()
    {
        return m_nullable;
    }

    // Public Interface
    //=========================================================================
    final String getDeclaringClassName()
    {
        return getDeclaringClass().getName();
    }

    // Implementation
    //=========================================================================
    abstract Class<?> getDeclaringClass();
    abstract boolean isReadOnly();
    abstract int countAccessors();
    abstract int addAccessors(AccessibleObject[] array, int idx);

    final void encodeMapElement(GDREncoder encoder, Object obj) throws GDREncodingException
    {
        Datatype<T> type = m_type;
        // Without a default nothing can be left out, so the key is written unconditionally and
        // Datatype.encodeElement reads and writes the value, by default through get.
        if(m_nonNullableNoDef)
        {
            encodeKey(encoder);
            type.encodeElement(encoder, obj, this);
        }
        else
        {
            T elem = get(obj);
            boolean defVal;
            // An absent value is left out only if the default is itself the empty value; for
            // example, a nullable element with no annotation default gets the empty default, the
            // flag is true, and a null field writes neither key nor value.
            if(!m_type.isPresent(elem))
            {
                defVal = m_elemDefEqNullDef;
            }
            else
            {
                Object def = m_defaultValue;
                // A present value equal to the default is left out; with default 5 and value 5
                // nothing is written. The null check is needed because Datatype.equals calls
                // x.equals(y) and the empty default of a nullable type may be null.
                defVal = def != null && type.equals((T)def, elem);
            }
            if(!defVal)
            {
                encodeKey(encoder);
                type.encode(encoder, elem);
            }
        }
    }

    final void decode(GDRDecoder decoder, Object obj) throws GDRDecodingException
    {
        getType().decodeElement(decoder, obj, this);
    }

    final T get(Object obj) throws GDCElementReadException
    {
        return m_type.cast(getObject(obj));
    }

    /**
     * The primitive getters unbox the object returned by getObject, so a null value throws
     * NullPointerException and a value of another wrapper type throws ClassCastException.
     */
    boolean getBoolean(Object obj) throws GDCElementReadException
    {
        return (Boolean)getObject(obj);
    }

    short getShort(Object obj) throws GDCElementReadException
    {
        return (Short)getObject(obj);
    }

    int getInt(Object obj) throws GDCElementReadException
    {
        return (Integer)getObject(obj);
    }

    long getLong(Object obj) throws GDCElementReadException
    {
        return (Long)getObject(obj);
    }

    float getFloat(Object obj) throws GDCElementReadException
    {
        return (Float)getObject(obj);
    }

    double getDouble(Object obj) throws GDCElementReadException
    {
        return (Double)getObject(obj);
    }

    final void set(Object obj, T value) throws GDCReadOnlyElementException, GDCElementWriteException
    {
        setObject(obj, value);
    }

    /**
     * The primitive setters box the value and pass it to setObject, the same path that set uses.
     */
    void setBoolean(Object obj, boolean value) throws GDCReadOnlyElementException, GDCElementWriteException
    {
        setObject(obj, value);
    }

    void setShort(Object obj, short value) throws GDCReadOnlyElementException, GDCElementWriteException
    {
        setObject(obj, value);
    }

    void setInt(Object obj, int value) throws GDCReadOnlyElementException, GDCElementWriteException
    {
        setObject(obj, value);
    }

    void setLong(Object obj, long value) throws GDCReadOnlyElementException, GDCElementWriteException
    {
        setObject(obj, value);
    }

    void setFloat(Object obj, float value) throws GDCReadOnlyElementException, GDCElementWriteException
    {
        setObject(obj, value);
    }

    void setDouble(Object obj, double value) throws GDCReadOnlyElementException, GDCElementWriteException
    {
        setObject(obj, value);
    }

    /**
     * Gives the element its default value; this throws GDCNoDefaultValueException when there is no
     * default and the element is not nullable.
     */
    final void setDefaultValue(Object obj) throws GDRDecodingException
    {
        set(obj, getAssignableDefaultValue());
    }

    T getAssignableDefaultValue() throws GDCNoDefaultValueException, GDCInstantiationException
    {
        // A non-null default goes through copyDefaultValue, which in Datatype returns the same
        // object, so a type can give each target its own copy; a nullable element with no default
        // gets null.
        Object defValue = m_defaultValue;
        if(defValue != null)
        {
            defValue = m_type.copyDefaultValue((T) defValue);
        }
        else if(!m_nullable)
        {
            throw new GDCNoDefaultValueException("missing element '%s' (ID %d) has no default value", name, id);
        }
        return(T)defValue;
    }

    final void resolveType(GDCContext.Builder builder) throws GDCException
    {
        // Looks up, or registers, the Datatype for this element's TypeInfo in the context being
        // built.
        m_type = builder.getOrAddTypeImpl(typeInfo);
    }

    //=========================================================================
    protected abstract Object getObject(Object obj) throws GDCElementReadException;
    protected abstract void setObject(Object obj, Object value) throws GDCReadOnlyElementException,
            GDCElementWriteException;

    // Private methods
    //=========================================================================
    private void encodeKey(GDREncoder encoder) throws GDREncodingException
    {
        // Binary encodings key the element by its numeric ID; all other encodings key it by its
        // name.
        if(encoder.isBinaryEncoding())
        {
            encoder.encodeInteger(id);
        }
        else
        {
            encoder.encodeString(name);
        }
    }

    private static String getName(Class<?> declaringClass, GDCElement ann, String implName) throws GDCException
    {
        String name = ann.name();
        // An empty annotation name falls back to implName, and either one must then pass the
        // identifier check.
        if(name.isEmpty())
        {
            name = implName;
        }

        if(!egr.generic.gidl.Util.isIdentifier(name))
        {
            throw new GDCException("%s: '%s' is not a valid element name", declaringClass.getName(), name);
        }

        return name;
    }

    private static int getId(Class<?> declaringClass, GDCElement ann, String elemName) throws GDCException
    {
        int id = ann.id();
        // IDs of zero or below are rejected, so every valid element ID is at least 1.
        if(id <= 0)
        {
            throw new GDCException("%s, element '%s': element ID must be greater then zero",
                    declaringClass.getName(), elemName);
        }

        return id;
    }

    // "\uffff" marks an annotation without a default value
    private static Optional<String> getDefaultValue(GDCElement ann)
    {
        String val = ann.defaultValue();
        // Any other string, including the empty string, is treated as a default value to parse.
        return val.equals("\uffff") ? Optional.empty() : Optional.of(val);
    }
}
