/*
 * Passes java.util.Currency values through unchanged in both directions.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

import java.util.Currency;

/**
 * Converts between OFML <code>Currency</code> and Java <code>Currency</code>.
 */
final class CurrencyConverter extends JRTConverter<Currency>
{
    static final CurrencyConverter INSTANCE = new CurrencyConverter();


    private CurrencyConverter()
    {
        super(Currency.class);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object encode(IJRTContext context, Currency value)
    {
        return value;
    }


    @Override
    public Currency decode(IJRTContext context, Object ofmlValue) throws ClassCastException
    {
        // Any other value type fails with ClassCastException, and null is passed through as null.
        return (Currency)ofmlValue;
    }
}
