/*
 * Passes Boolean values through unchanged in both directions. It is registered under the wrapper
 * type, so null is allowed, unlike with the primitive boolean converter.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

/**
 * Converts between OFML <code>Boolean</code> and Java <code>Boolean</code>.
 */
final class BooleanConverter extends JRTConverter<Boolean>
{
    static final BooleanConverter INSTANCE = new BooleanConverter();


    private BooleanConverter()
    {
        super(Boolean.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, Boolean value)
    {
        return value;
    }


    @Override
    public Boolean decode(IJRTContext context, Object ofmlValue) throws ClassCastException
    {
        // Any other value type fails with ClassCastException, and null decodes to null.
        return (Boolean)ofmlValue;
    }
}
