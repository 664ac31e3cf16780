/*
 * Parses a general definition parameter set through the shared ParameterSetFormat logic. This
 * class only supplies the shared empty instance and the constructor used for non-empty input.
 */
package egr.eai.impl.gf.cobra.gldf;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.product.gldf.info.GeneralDefParams;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

public final class GeneralDefParamsFormat extends ParameterSetFormat<GeneralDefParams> {

    public static final GeneralDefParamsFormat INSTANCE = new GeneralDefParamsFormat();

    public static GeneralDefParams parse(IOFMLParseContext ctx) throws ParseException {
        // The static entry point goes through the singleton, because the parsing logic lives in
        // the inherited instance method.
        return INSTANCE.doParse(ctx);
    }

    private GeneralDefParamsFormat() {
        super(GeneralDefParams.class);
    }

    @Override
    protected GeneralDefParams getEmptyParameterSet() {
        // Returned for both NULL and empty input.
        return GeneralDefParams.EMPTY;
    }

    @Override
    protected GeneralDefParams newParameterSet(LinkedHashMap<String, List<?>> paramAssoc) {
        return new GeneralDefParams(paramAssoc);
    }
}
