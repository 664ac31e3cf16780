/*
 * Parameter set holding product metadata for a GLDFInfo; EMPTY is a shared instance with no
 * parameters, made by the private constructor.
 */
package egr.eai.product.gldf.info;

import java.util.LinkedHashMap;
import java.util.List;

public final class ProductMetadataParams extends ParameterSet<ProductMetadataParams> {

    public static final ProductMetadataParams EMPTY = new ProductMetadataParams();

    private ProductMetadataParams() {
        // Use this for the Empty instance.
    }

    public ProductMetadataParams(final LinkedHashMap<String, List<?>> params) {
        super(params);
    }
}
