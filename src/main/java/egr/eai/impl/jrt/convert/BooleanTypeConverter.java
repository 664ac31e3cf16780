/*
 * Converter for the primitive boolean type: values pass through unchanged as Boolean objects, but
 * null is refused in both directions because a primitive slot cannot hold it.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

import java.util.Objects;

/**
 * Converts OFML 'boolean' to Java <code>boolean</code>.
 */
class BooleanTypeConverter extends JRTConverter<Boolean>
{
    static final BooleanTypeConverter INSTANCE = new BooleanTypeConverter();


    private BooleanTypeConverter()
    {
        super(boolean.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, Boolean b)
    {
        return Objects.requireNonNull(b);
    }


    @Override
    public Boolean decode(IJRTContext context, Object ofmlValue) throws ClassCastException
    {
        // The null check runs before the cast, so null raises NullPointerException rather than
        // decoding to null.
        return (Boolean)Objects.requireNonNull(ofmlValue);
    }
}
