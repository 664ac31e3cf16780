/*
 * Passes Integer through unchanged, and on decode narrows other integral types to int, refusing
 * values outside int range; null decodes to null.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

import java.math.BigInteger;

/**
 * Converts between OFML <code>Integer</code> and Java <code>Integer</code> / <code>BigInteger</code>.
 */
final class IntegerConverter extends JRTConverter<Integer>
{
    static final IntegerConverter INSTANCE = new IntegerConverter();


    private IntegerConverter()
    {
        super(Integer.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, Integer value)
    {
        return value;
    }


    @Override
    public Integer decode(IJRTContext context, Object ofmlValue) throws ClassCastException, ArithmeticException
    {
        try
        {
            return (Integer)ofmlValue;
        }
        catch (ClassCastException e)
        {
            // Byte and Short values always fit in an int, so they need no range check.
            if (ofmlValue instanceof Byte || ofmlValue instanceof Short)
                return ((Number)ofmlValue).intValue();

            if (ofmlValue instanceof Long)
            {
                long l = (Long)ofmlValue;
                // For example, Long 3000000000 exceeds Integer.MAX_VALUE, 2147483647, and is
                // refused.
                if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
                    throw new ArithmeticException("conversion from 'long' to 'int' is out of range");
                return (int)l;
            }

            // intValueExact throws ArithmeticException when the value lies outside int range.
            if (ofmlValue instanceof BigInteger)
                return ((BigInteger)ofmlValue).intValueExact();

            // Floating-point numbers are not accepted here, so Double 1.0 fails with
            // ClassCastException.
            throw e;
        }
    }
}
