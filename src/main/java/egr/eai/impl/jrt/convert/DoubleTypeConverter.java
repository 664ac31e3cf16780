/*
 * Primitive double variant of the Double converter. Null is refused with NullPointerException in
 * both directions, and decoding otherwise reuses DoubleConverter, so any Number is accepted.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

import java.util.Objects;

/**
 * Converts OFML <code>real</code> to Java <code>double</code>.
 */
final class DoubleTypeConverter extends JRTConverter<Double>
{
    static final DoubleTypeConverter INSTANCE = new DoubleTypeConverter();


    private DoubleTypeConverter()
    {
        super(double.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, Double d) throws NullPointerException
    {
        return Objects.requireNonNull(d);
    }


    @Override
    public Double decode(IJRTContext context, Object ofmlValue) throws NullPointerException, ClassCastException,
        ArithmeticException
    {
        // Null is rejected first, so the shared decoder never receives null and cannot return it
        // here.
        return DoubleConverter.INSTANCE.decode(context, Objects.requireNonNull(ofmlValue));
    }
}
