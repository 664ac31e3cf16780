package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IBaseLibClassLoader;
import egr.eai.jrt.IJRTContext;
import egr.eai.jrt.IJRTConverter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The base class for converters between OFML and Java types.
 */
public abstract class JRTConverter<T> implements IJRTConverter<T>
{
    /**
     * For primitive converters, this holds the primitive class such as int.class, not the wrapper
     * class.
     */
    private final Class<T> m_type;
    private static final Map<Class<?>, JRTConverter<?>> s_simpleTypeCvts;
    private static final Map<Class<?>, Class<?>> s_primToObjTypeMap;
    private static final Map<Class<?>, Class<?>> s_objToPrimTypeMap;
    private static final Map<Class<?>, Integer> s_primConvRankMap;

    static
    {
        // simple type converter map
        IdentityHashMap<Class<?>, JRTConverter<?>> cvtMap = new IdentityHashMap<>();
        // The map compares keys by identity, so boolean.class and Boolean.class are separate keys.
        // This lets primitive and wrapper converters coexist.
        addConverter(cvtMap, VoidConverter.INSTANCE);
        addConverter(cvtMap, VoidTypeConverter.INSTANCE);
        addConverter(cvtMap, BooleanConverter.INSTANCE);
        addConverter(cvtMap, BooleanTypeConverter.INSTANCE);
        addConverter(cvtMap, IntegerConverter.INSTANCE);
        addConverter(cvtMap, IntegerTypeConverter.INSTANCE);
        addConverter(cvtMap, DoubleConverter.INSTANCE);
        addConverter(cvtMap, DoubleTypeConverter.INSTANCE);
        addConverter(cvtMap, StringConverter.INSTANCE);
        addConverter(cvtMap, PathConverter.INSTANCE);
        addConverter(cvtMap, CurrencyConverter.INSTANCE);
        addConverter(cvtMap, Decimal64Converter.INSTANCE);
        addConverter(cvtMap, UnitOfMeasureConverter.INSTANCE);
        addConverter(cvtMap, ObjectPathConverter.INSTANCE);
        // The converter table is read-only after static initialization.
        s_simpleTypeCvts = Collections.unmodifiableMap(cvtMap);

        // primitive to (Java) object type map (like 'int' to 'Integer')
        HashMap<Class<?>, Class<?>> toObjTypeMap = new HashMap<>();
        toObjTypeMap.put(boolean.class, Boolean.class);
        toObjTypeMap.put(byte.class, Byte.class);
        toObjTypeMap.put(char.class, Character.class);
        toObjTypeMap.put(short.class, Short.class);
        toObjTypeMap.put(int.class, Integer.class);
        toObjTypeMap.put(long.class, Long.class);
        toObjTypeMap.put(float.class, Float.class);
        toObjTypeMap.put(double.class, Double.class);
        // void maps to Void, so the void converters also resolve to a wrapper type.
        toObjTypeMap.put(void.class, Void.class);
        s_primToObjTypeMap = toObjTypeMap;

        // (Java) object to primitive type map (like 'Integer' to 'int')
        HashMap<Class<?>, Class<?>> toPrimTypeMap = new HashMap<>();
        // The inverse map works because each wrapper class appears only once.
        for (Map.Entry<Class<?>, Class<?>> e: s_primToObjTypeMap.entrySet())
            toPrimTypeMap.put(e.getValue(), e.getKey());
        s_objToPrimTypeMap = toPrimTypeMap;

        // primitive conversion rank map
        HashMap<Class<?>, Integer> convRankMap = new HashMap<>();
        // The rank gives the widening order, and a higher rank accepts every lower one. char and
        // boolean have no rank, so they are assignable only to themselves.
        convRankMap.put(byte.class, 0);
        convRankMap.put(short.class, 1);
        convRankMap.put(int.class, 2);
        convRankMap.put(long.class, 3);
        convRankMap.put(float.class, 4);
        convRankMap.put(double.class, 5);
        s_primConvRankMap = convRankMap;
    }


    /**
     * <p>Initializes a new <code>JRTConverter</code> instance with the specified type.</p>
     *
     * <p>This constructor is intended to be used only by sub classes.</p>
     *
     * @param type The type associated with the new converter instance. Must not be <code>null</code>. If the type is
     *  a primitive type, the converter is intended to convert that type.
     */
    protected JRTConverter(Class<T> type)
    {
        // check arguments
        assert type != null;

        // initialization
        m_type = type;
    }


    /**
     * Gets the type associated with this converter.
     *
     * @return The non-<code>null</code> type associated with this converter. If this converter is intended to convert
     *  primitive types, then the method returns the primitive type. Otherwise a Java object type is returned (even for
     *  OFML primitive types like <b>Integer</b>).
     */
    @Override
    public final Class<T> getType()
    {
        return m_type;
    }


    /**
     * <p>Converts a Java value to an OFML value without scalar data type conversion.</p>
     *
     * <p>This is a convenience method that ensures that the specific <code>encode</code> implementation of a converter
     * is invoked properly.</p>
     *
     * @param context The relevant context. The context must be able to map OFML objects known to the caller to instances
     *  of the OFML object type codified by the converter.
     * @param value The Java value to be converted. If the converter is associated with a primitive type, this value is
     *  implicitly converted to the respective wrapper object type.
     * @return An OFML value denoting the converted value.
     * @throws ClassCastException <code>value</code> is neither <code>null</code> nor convertible to the Java object
     *  type associated with this converter.
     * @throws NullPointerException The Java object type associated with this converter is a primitive type and
     *  <code>value</code> is <code>null</code>.
     * @throws IllegalArgumentException The <code>value</code> denotes an instance of an OFML object type but this
     *  object type is not known to the context given by <code>context</code>.
     * @throws NullPointerException <code>context</code> is <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    public final Object encodeChecked(IJRTContext context, Object value)
        throws ClassCastException, NullPointerException, IllegalArgumentException
    {
        // coerce Java value to expected type if necessary
        Class<T> exType = m_type;
        // Class.cast on a primitive class rejects every non-null value. Boxed input is therefore
        // checked against the wrapper class instead. Null passes either cast and is left to
        // encode.
        if (!exType.isPrimitive())
            value = exType.cast(value);
        else
            value = primitiveToObjectType(exType).cast(value);

        // encode value
        return encode(context, (T)value);
    }


    /**
     * Gets a collection of all the converters defined by the JRT library.
     *
     * @param baseLibClassLoader A class loader associated with the package base libraries for which the returned
     *  converters are to be used to.
     * @return A collection of non-<code>null</code> JRT converter instances.
     */
    public static Collection<JRTConverter<?>> getAllConverters(IBaseLibClassLoader baseLibClassLoader)
    {
        // The returned collection is backed by a fresh copy, so changes to it never reach the
        // shared converter table.
        HashMap<Class<?>, JRTConverter<?>> map = new HashMap<>(s_simpleTypeCvts);
        return map.values();
    }


    /**
     * Converts a Java primitive type to the respective object type.
     *
     * @param type A non-<code>null</code> type that may or may not be a primitive type.
     * @return {@code type}, if {@code type} is not a primitive type; otherwise the object type associated with the
     *  primitive type.
     */
    public static Class<?> primitiveToObjectType(Class<?> type)
    {
        // Non-primitive types are returned as given.
        if (type.isPrimitive())
            type = s_primToObjTypeMap.get(type);
        return type;
    }


    /**
     * Checks if a value of type <code>fromType</code> can be assigned to type <code>toType</code> through implicit
     * assignment or widening.
     *
     * @param toType The non-<code>null</code> destination type to check.
     * @param fromType The non-<code>null</code> source type to check.
     * @return <code>true</code>, if an input value of type <code>fromType</code> can be assigned to an lvalue of type
     *  <code>toType</code> without type casting; <code>false</code> otherwise.
     */
    public static boolean isAssignable(Class<?> toType, Class<?> fromType)
    {
        // initialization
        if (toType == fromType)
            return true;

        if (toType.isPrimitive())
        {
            if (!fromType.isPrimitive())
            {
                // A wrapper is unboxed first, so Integer is ranked as int. Non-wrapper objects can
                // never reach a primitive.
                Class<?> cls = s_objToPrimTypeMap.get(fromType);
                if (cls == null)
                    return false;
                fromType = cls;
                if (toType == fromType)
                    return true;
            }

            Integer toRank = s_primConvRankMap.get(toType);
            Integer fromRank = s_primConvRankMap.get(fromType);
            // For example, long accepts Integer (rank 3 ≥ 2), but int rejects Long. int to float
            // is accepted (rank 4 ≥ 2), even though the conversion can round.
            return toRank != null && fromRank != null && toRank.intValue() >= fromRank.intValue();
        }

        // Primitives are boxed before the reference check, so Object or Number accepts int.
        if (fromType.isPrimitive())
            fromType = s_primToObjTypeMap.get(fromType);

        return toType.isAssignableFrom(fromType);
    }


    @SuppressWarnings("null")
    private static <T> void addConverter(Map<Class<?>, JRTConverter<?>> map, JRTConverter<T> converter)
    {
        // Each type may have only one converter. A duplicate stops class initialization.
        if (map.putIfAbsent(converter.getType(), converter) != null)
            throw new AssertionError();
    }
}
