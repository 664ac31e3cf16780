/*
 * Passes Double values through unchanged, and on decode widens any other Number to double.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

/**
 * Converts between OFML <code>Real</code> and Java <code>Double</code>.
 */
final class DoubleConverter extends JRTConverter<Double>
{
    static final DoubleConverter INSTANCE = new DoubleConverter();


    private DoubleConverter()
    {
        super(Double.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, Double value)
    {
        return value;
    }


    @Override
    public Double decode(IJRTContext context, Object ofmlValue) throws ClassCastException
    {
        try
        {
            return (Double)ofmlValue;
        }
        catch (ClassCastException e)
        {
            // Other numeric types take this path; for example, Integer 3 decodes via doubleValue
            // to 3.0. Long values beyond 2^53 can lose precision, and null casts cleanly and
            // decodes to null.
            if (ofmlValue instanceof Number)
                return ((Number)ofmlValue).doubleValue();
            throw e;
        }
    }
}
