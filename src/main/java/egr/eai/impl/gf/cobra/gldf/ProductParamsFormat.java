/*
 * Parses product metadata parameter sets through the shared ParameterSetFormat logic. This class
 * only supplies the shared empty instance and the constructor used for non-empty input.
 */
package egr.eai.impl.gf.cobra.gldf;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.product.gldf.info.ProductMetadataParams;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

public final class ProductParamsFormat extends ParameterSetFormat<ProductMetadataParams> {

    public static final ProductParamsFormat INSTANCE = new ProductParamsFormat();

    public static ProductMetadataParams parse(IOFMLParseContext ctx) throws ParseException {
        // Delegates to the singleton's inherited doParse, which holds the actual parsing.
        return INSTANCE.doParse(ctx);
    }

    private ProductParamsFormat() {
        super(ProductMetadataParams.class);
    }

    @Override
    protected ProductMetadataParams getEmptyParameterSet() {
        // Returned for both NULL and empty input.
        return ProductMetadataParams.EMPTY;
    }

    @Override
    protected ProductMetadataParams newParameterSet(LinkedHashMap<String, List<?>> paramAssoc) {
        return new ProductMetadataParams(paramAssoc);
    }
}
