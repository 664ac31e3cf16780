/*
 * Primitive int variant of the Integer converter. It refuses null with NullPointerException in
 * both directions and otherwise hands decoding to IntegerConverter, inheriting that converter's
 * range checks on Long and BigInteger input.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

import java.util.Objects;

/**
 * Converts OFML <code>integer</code> to Java <code>int</code>.
 */
final class IntegerTypeConverter extends JRTConverter<Integer>
{
    static final IntegerTypeConverter INSTANCE = new IntegerTypeConverter();


    private IntegerTypeConverter()
    {
        super(int.class);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object encode(IJRTContext context, Integer i) throws NullPointerException
    {
        return Objects.requireNonNull(i);
    }


    @Override
    public Integer decode(IJRTContext context, Object ofmlValue) throws NullPointerException, ClassCastException,
        ArithmeticException
    {
        return IntegerConverter.INSTANCE.decode(context, Objects.requireNonNull(ofmlValue));
    }
}
