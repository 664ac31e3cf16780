/*
 * Converts Double values to and from text. A null marker is handled before any digits are read or
 * written. The static parse and format methods can be called directly, and the instance overrides
 * simply delegate to them.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class DoubleFormat extends CobraFormat<Double>
{
    public static final DoubleFormat INSTANCE = new DoubleFormat();
    
    private DoubleFormat()
    {
        super(Double.class);
    }
    
    public static Double parse(IOFMLParseContext context) throws ParseException
    {
        // The null marker is checked first, so a NULL token yields null instead of being handed to
        // the numeric parser.
        return consumeNULL(context) 
            ? null
            : Double.valueOf(Strings.gParseDouble(context));
    }
    
    public static void format(Charset charset, Double value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        // Only a non-null value reaches this line, because formatNULL has already handled the null
        // case.
        dest.append(Strings.gFastDoubleToString(value.doubleValue()));
    }
    
    @Override
    protected Double doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, Double value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
