/*
 * Parameter set used for each entry of a GeneralDefSpec; EMPTY is a shared instance with no
 * parameters, built through the private constructor.
 */
package egr.eai.product.gldf.info;

import java.util.LinkedHashMap;
import java.util.List;

public final class GeneralDefParams extends ParameterSet<GeneralDefParams> {

    public static final GeneralDefParams EMPTY = new GeneralDefParams();

    private GeneralDefParams() {
        // Use this for the Empty instance.
    }

    public GeneralDefParams(final LinkedHashMap<String, List<?>> params) {
        super(params);
    }
}
