/*
 * Parses header parameter sets through the shared ParameterSetFormat logic. This class only
 * supplies the shared empty instance and the constructor used for non-empty input.
 */
package egr.eai.impl.gf.cobra.gldf;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.product.gldf.info.HeaderParams;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

public final class HeaderParamsFormat extends ParameterSetFormat<HeaderParams>
{

    public static final HeaderParamsFormat INSTANCE = new HeaderParamsFormat();

    public static HeaderParams parse(IOFMLParseContext ctx) throws ParseException
    {
        // Delegates to the singleton's inherited doParse, which holds the actual parsing.
        return INSTANCE.doParse(ctx);
    }

    private HeaderParamsFormat()
    {
        super(HeaderParams.class);
    }

    @Override
    protected HeaderParams getEmptyParameterSet()
    {
        // Returned for both NULL and empty input.
        return HeaderParams.EMPTY;
    }

    @Override
    protected HeaderParams newParameterSet(LinkedHashMap<String, List<?>> paramAssoc)
    {
        return new HeaderParams(paramAssoc);
    }
}
