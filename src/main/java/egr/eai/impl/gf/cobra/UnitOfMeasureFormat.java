/*
 * Reads and writes units of measure as plain Cobra strings, using StringFormat in both directions.
 * NULL and the empty string both parse to null. Text that UnitOfMeasure.getInstance rejects
 * becomes a ParseException tied to the parse context.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.types.UnitOfMeasure;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class UnitOfMeasureFormat extends CobraFormat<UnitOfMeasure>
{

    public static final UnitOfMeasureFormat INSTANCE = new UnitOfMeasureFormat();

    private UnitOfMeasureFormat()
    {
        super(UnitOfMeasure.class);
    }

    public static UnitOfMeasure parse(IOFMLParseContext ctx) throws ParseException
    {
        // The text is read through StringFormat.parse, so NULL arrives here as null and is handled
        // by the same check as an empty string.
        String text = StringFormat.parse(ctx);

        if(Strings.gIsNullOrEmpty(text))
        {
            return null;
        }
        try
        {
            return UnitOfMeasure.getInstance(text);
        }
        catch(IllegalArgumentException x)
        {
            // The IllegalArgumentException is converted so that callers see a ParseException
            // carrying the context position and the bad text.
            throw newParseException(ctx, "not a valid unit of measure: %s", text);
        }
    }

    public static void format(Charset charset, UnitOfMeasure value, StringBuilder dst)
    {
        if(formatNULL(value, dst))
        {
            return;
        }

        // The unit is written as a string, which is the form that parse reads back.
        StringFormat.format(charset, value.toString(), dst);
    }

    @Override
    protected UnitOfMeasure doParse(IOFMLParseContext ctx) throws ParseException
    {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, UnitOfMeasure value, StringBuilder dst)
    {
        format(charset, value, dst);
    }

}
