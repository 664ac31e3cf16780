/*
 * Translates between ObjectPath values and the OFML objects they name, resolving each direction
 * through the IJRTContext.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;
import egr.eai.ofml.ObjectPath;

/**
 * Converts between OFML <code>ObjectPath</code> and its Java counterpart.
 */
final class ObjectPathConverter extends JRTConverter<ObjectPath>
{
    static final ObjectPathConverter INSTANCE = new ObjectPathConverter();


    private ObjectPathConverter()
    {
        super(ObjectPath.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, ObjectPath path) throws NullPointerException, ClassCastException,
        IllegalArgumentException
    {
        // initialization
        if (path == null)
            return null;

        // get the Java object associated with the object path
        Object value = context.getOFMLObject(path);
        // A path the context cannot resolve is refused with IllegalArgumentException rather than
        // encoded as null; only a null path yields null.
        if (value == null)
            throw new IllegalArgumentException("unknown OFML object " + path);

        return value;
    }


    @Override
    public ObjectPath decode(IJRTContext context, Object ofmlValue) throws NullPointerException, ClassCastException,
        IllegalArgumentException, ArithmeticException
    {
        // Decoding is left entirely to the context, including how it handles null or an unknown
        // object.
        return context.getPath(ofmlValue);
    }
}
