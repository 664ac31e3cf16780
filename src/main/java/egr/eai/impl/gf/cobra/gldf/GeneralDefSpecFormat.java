/*
 * Parses one general definition spec from a sequence. The sequence holds an object ID, an object
 * class ID that may be NULL, and one or more general definition parameter sets, in that order. The
 * parameter sets are collected into a growing array and wrapped as an immutable list. Formatting
 * is not supported and throws.
 */
package egr.eai.impl.gf.cobra.gldf;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.product.gldf.info.GeneralDefParams;
import egr.eai.product.gldf.info.GeneralDefSpec;
import egr.generic.Immutable;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Arrays;

public final class GeneralDefSpecFormat extends CobraFormat<GeneralDefSpec> {

    public static final GeneralDefSpecFormat INSTANCE = new GeneralDefSpecFormat();

    private GeneralDefSpecFormat() {
        super(GeneralDefSpec.class);
    }

    public static GeneralDefSpec parse(IOFMLParseContext ctx) throws ParseException {
        // There is no NULL check here, unlike the other parse entry points in this package.
        final char endOfSequence = parseBeginOfSequence(ctx);

        String objectID = parseString(ctx);

        skipToNextSequenceElement(ctx);

        // StringFormat.parse consumes NULL and returns null, which is why this value may be null
        // while objectID may not.
        String objectClassID = StringFormat.parse(ctx); // Can be null!

        skipToNextSequenceElement(ctx);

        // Starts with one slot and grows to (n*2)+1, which gives capacities 1, 3, 7 and so on.
        GeneralDefParams[] gdps = new GeneralDefParams[1];
        int n = 0;

        // The do-while loop parses at least one parameter set before looking for a separator, so
        // the spec always carries at least one.
        do {
            GeneralDefParams elem = GeneralDefParamsFormat.parse(ctx);

            if (gdps.length == n) {
                gdps = Arrays.copyOf(gdps, (n << 1) | 1);
            }
            gdps[n++] = elem;
        }
        while (trySkipToNextSequenceElement(ctx));

        parseEndOfSequence(ctx, endOfSequence);

        return new GeneralDefSpec(objectID, objectClassID, Immutable.wrap(gdps, n));
    }

    @Override
    protected GeneralDefSpec doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, GeneralDefSpec value, StringBuilder dst) {
        throw new UnsupportedOperationException();
    }
}
