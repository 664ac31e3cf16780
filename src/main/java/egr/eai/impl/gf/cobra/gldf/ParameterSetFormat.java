/*
 * Shared parser for the GLDF parameter set types. The sealed hierarchy lists the four permitted
 * subclasses. doParse is final and reads a sequence of parameter specs into an insertion-ordered
 * map, which is handed to newParameterSet. NULL and empty input return the shared instance from
 * getEmptyParameterSet. Formatting is not supported and throws.
 */
package egr.eai.impl.gf.cobra.gldf;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.product.gldf.info.ParameterSet;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

public abstract sealed class ParameterSetFormat<ParamSetT extends ParameterSet<ParamSetT>>
        extends CobraFormat<ParamSetT>
        permits HeaderParamsFormat, GeneralDefParamsFormat, ProductParamsFormat, VariantParamsFormat {

    protected ParameterSetFormat(Class<ParamSetT> cls) {
        super(cls);
    }

    @Override
    protected final ParamSetT doParse(IOFMLParseContext ctx) throws ParseException {
        // NULL and an empty sequence both map to the subclass's empty set, so callers never get
        // null here.
        if (consumeNULL(ctx)) {
            return getEmptyParameterSet();
        }

        final char endOfSequence = parseBeginOfSequence(ctx);

        if (tryParseEndOfSequence(ctx, endOfSequence)) {
            return getEmptyParameterSet();
        }

        // A LinkedHashMap keeps the keys in the order they appear in the input.
        LinkedHashMap<String, List<?>> paramAssoc = new LinkedHashMap<>();

        do {
            parseParamSpec(ctx, paramAssoc);
        }
        while (trySkipToNextSequenceElement(ctx));

        parseEndOfSequence(ctx, endOfSequence);

        return newParameterSet(paramAssoc);
    }

    @Override
    protected void doFormat(Charset charset, ParamSetT value, StringBuilder dst) {
        throw new UnsupportedOperationException();
    }

    protected abstract ParamSetT getEmptyParameterSet();

    protected abstract ParamSetT newParameterSet(LinkedHashMap<String, List<?>> paramAssoc);

    /**
     * Each spec is its own sequence: its first element is the string key, and the remaining
     * elements up to the closing bracket form the argument list.
     */
    private static void parseParamSpec(IOFMLParseContext ctx,
                                       LinkedHashMap<String, List<?>> paramAssoc)
            throws ParseException {
        final char endOfSequence = parseBeginOfSequence(ctx);

        String key = parseString(ctx);
        List<?> args = parseToEndOfSequence(ctx, true, endOfSequence);

        // A repeated key is an error. For example, two specs both keyed "a" fail on the second
        // one, and the first spec's arguments stay in the map.
        if (paramAssoc.putIfAbsent(key, args) != null) {
            throw Util.gNewParseException(ctx, "duplicate key '%s' in parameter set", new Object[]{key});
        }
    }
}
