/*
 * Parses variant parameter sets through the shared ParameterSetFormat logic. This class only
 * supplies the shared empty instance and the constructor used for non-empty input.
 */
package egr.eai.impl.gf.cobra.gldf;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.product.gldf.info.VariantParams;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

public final class VariantParamsFormat extends ParameterSetFormat<VariantParams>
{

    public static final VariantParamsFormat INSTANCE = new VariantParamsFormat();

    public static VariantParams parse(IOFMLParseContext ctx) throws ParseException
    {
        // Delegates to the singleton's inherited doParse, which holds the actual parsing.
        return INSTANCE.doParse(ctx);
    }

    private VariantParamsFormat()
    {
        super(VariantParams.class);
    }

    @Override
    protected VariantParams getEmptyParameterSet()
    {
        // Returned for both NULL and empty input.
        return VariantParams.EMPTY;
    }

    @Override
    protected VariantParams newParameterSet(LinkedHashMap<String, List<?>> paramAssoc)
    {
        return new VariantParams(paramAssoc);
    }
}
