/*
 * Converts Integer values to and from text. Parsing also accepts a decimal whose fractional part
 * is zero. If the fraction is non-zero, parsing returns only the integer part and leaves the
 * fraction unread for the caller. Formatting writes plain decimal digits.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.epr.ieee754.Decimal64;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class IntegerFormat extends CobraFormat<Integer>
{
    public static final IntegerFormat INSTANCE = new IntegerFormat();
    
    private IntegerFormat()
    {
        super(Integer.class);
    }
    
    public static Integer parse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        // The start index is kept so the whole number can be read again as a decimal if a '.'
        // follows the integer digits.
        int beginIndex = context.getIndex();
        int intValue = Strings.gParseInt(context);        
        if (context.current() == '.') {
            // The value may be a decimal whose fractional part is zero,
            // which is then accepted as an integer.
            int endIndex = context.getIndex();
            context.setIndex(beginIndex);
            Decimal64 value64 = Decimal64.parse(context);
            
            // The decimal is accepted only when rounding down does not change it: "3.0" gives 3,
            // while for "3.5" the value 3.5 is not equal to 3.
            if (value64.roundDown().isEqual(value64)) {
                return value64.intValue();
            }
            // Returns to the position just after the integer digits, so "3.5" yields 3 with the
            // context sitting on ".5".
            context.setIndex(endIndex);
        }
        
        return intValue;
    }
    
    public static void format(Charset charset, Integer value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        dest.append(value.intValue());
    }
    
    @Override
    protected Integer doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, Integer value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
