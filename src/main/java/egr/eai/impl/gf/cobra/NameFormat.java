/*
 * Reads and writes Name values: a null marker gives null, and anything else is left to Name.parse.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Name;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class NameFormat extends CobraFormat<Name>
{
    public static final NameFormat INSTANCE = new NameFormat();
    
    private NameFormat()
    {
        super(Name.class);
    }
    
    public static Name parse(IOFMLParseContext context) throws ParseException
    {
        return consumeNULL(context) 
            ? null
            : Name.parse(context);
    }
    
    public static void format(Charset charset, Name value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        // The name's toString text is written as is, with no quoting or prefix added.
        dest.append(value.toString());
    }
    
    @Override
    protected Name doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, Name value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
