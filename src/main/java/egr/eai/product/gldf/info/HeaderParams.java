/*
 * Parameter set for the header part of a GLDFInfo; EMPTY is a shared instance holding no
 * parameters.
 */
package egr.eai.product.gldf.info;

import java.util.LinkedHashMap;
import java.util.List;

public final class HeaderParams extends ParameterSet<HeaderParams> {

    public static final HeaderParams EMPTY = new HeaderParams();

    private HeaderParams() {
        // Use this for the Empty instance.
    }

    public HeaderParams(final LinkedHashMap<String, List<?>> params) {
        super(params);
    }
}
