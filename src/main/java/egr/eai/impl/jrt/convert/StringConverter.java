package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

/**
 * Converts between OFML <code>String</code> and Java <code>String</code>.
 */
final class StringConverter extends JRTConverter<String>
{
    static final StringConverter INSTANCE = new StringConverter();


    private StringConverter()
    {
        super(String.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, String value)
    {
        // String values pass through unchanged, null included.
        return value;
    }


    @Override
    public String decode(IJRTContext context, Object ofmlValue) throws ClassCastException
    {
        // Any CharSequence is accepted and copied into a String. Null is passed
        // through as null.
        return ofmlValue == null ? null : ((CharSequence)ofmlValue).toString();
    }
}
