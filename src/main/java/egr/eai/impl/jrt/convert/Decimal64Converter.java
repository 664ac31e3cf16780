/*
 * Maps Decimal64 values to BigDecimal when encoding and BigDecimal back to Decimal64 when
 * decoding, with null passed through both ways.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;
import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;

/**
 * Converts between OFML <code>Decimal</code> and Java <code>BigDecimal</code>.
 */
final class Decimal64Converter extends JRTConverter<Decimal64>
{
    static final Decimal64Converter INSTANCE = new Decimal64Converter();


    private Decimal64Converter()
    {
        super(Decimal64.class);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object encode(IJRTContext context, Decimal64 value) throws NullPointerException
    {
        if (value == null)
            return null;
        // Infinities and NaN have no BigDecimal form, so they are refused rather than encoded.
        if (!value.isFinite())
            throw new NumberFormatException("cannot convert Inf/NaN to BigDecimal");
        return value.bigDecimalValue();
    }


    @Override
    public Decimal64 decode(IJRTContext context, Object ofmlValue) throws NullPointerException, ClassCastException,
        ArithmeticException
    {
        try
        {
            BigDecimal value = (BigDecimal)ofmlValue;
            return value != null ? Decimal64.valueOf(value) : null;
        }
        catch (ClassCastException e)
        {
            // Other numbers, such as an Integer or a Double, are still accepted through the
            // general Number path. Non-numeric values rethrow the original ClassCastException.
            if (ofmlValue instanceof Number)
                return Decimal64.valueOf((Number)ofmlValue);
            throw e;
        }
    }
}
