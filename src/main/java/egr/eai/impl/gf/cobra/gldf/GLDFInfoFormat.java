/*
 * Parses a GLDF info record from one Cobra sequence with five positional elements: a format
 * version string, header parameters, a list of general definition specs, product metadata
 * parameters and variant parameters. Each element is read by its own format, and
 * skipToNextSequenceElement is called between elements, so the order is fixed. NULL yields null.
 * Formatting is not supported and throws.
 */
package egr.eai.impl.gf.cobra.gldf;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.product.gldf.info.GeneralDefSpec;
import egr.eai.product.gldf.info.HeaderParams;
import egr.eai.product.gldf.info.ProductMetadataParams;
import egr.eai.product.gldf.info.VariantParams;
import egr.generic.Immutable;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

public final class GLDFInfoFormat extends CobraFormat<GLDFInfo>
{

    public static final GLDFInfoFormat INSTANCE = new GLDFInfoFormat();

    private GLDFInfoFormat()
    {
        super(GLDFInfo.class);
    }

    public static GLDFInfo parse(IOFMLParseContext ctx) throws ParseException
    {
        if(consumeNULL(ctx))
        {
            return null;
        }

        // The closing character from this call is reused at the end, so the outer brackets must
        // match.
        final char endOfSequence = parseBeginOfSequence(ctx);

        // The version is read with parseString directly, without the NULL check used by
        // StringFormat.parse.
        String formatVersion = parseString(ctx);

        skipToNextSequenceElement(ctx);

        HeaderParams header = HeaderParamsFormat.parse(ctx);

        skipToNextSequenceElement(ctx);

        List<GeneralDefSpec> generalDefSpecs = parseGeneralDefSpecs(ctx);

        skipToNextSequenceElement(ctx);

        ProductMetadataParams productData = ProductParamsFormat.parse(ctx);

        skipToNextSequenceElement(ctx);

        VariantParams variantData = parseVariantData(ctx);

        // The outer sequence is closed with skipToEndOfSequence, unlike the parseEndOfSequence
        // used for the inner list.
        skipToEndOfSequence(ctx, endOfSequence);

        return new GLDFInfo(formatVersion, header, generalDefSpecs, productData, variantData);
    }

    @Override
    protected GLDFInfo doParse(IOFMLParseContext ctx) throws ParseException
    {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, GLDFInfo value, StringBuilder dst)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * NULL and an empty sequence both give the same immutable empty list, so callers never get
     * null here.
     */
    private static List<GeneralDefSpec> parseGeneralDefSpecs(IOFMLParseContext ctx) throws ParseException
    {
        if(consumeNULL(ctx))
        {
            return Immutable.emptyList();
        }

        final char endOfSequence = GLDFInfoFormat.parseBeginOfSequence(ctx);

        if(tryParseEndOfSequence(ctx, endOfSequence))
        {
            return Immutable.emptyList();
        }

        // The array starts with room for three specs and grows to (n*2)+1 when full. So a fourth
        // spec grows it from 3 to 7, and an eighth grows it to 15.
        GeneralDefSpec[] gds = new GeneralDefSpec[3];
        int n = 0;

        do
        {
            GeneralDefSpec elem = GeneralDefSpecFormat.parse(ctx);

            if(gds.length == n)
            {
                gds = Arrays.copyOf(gds, (n << 1) | 1);
            }
            gds[n++] = elem;
        }
        while(trySkipToNextSequenceElement(ctx));

        GLDFInfoFormat.parseEndOfSequence(ctx, endOfSequence);

        // Only the first n slots are wrapped, so unused capacity at the end of the array is not
        // exposed.
        return Immutable.wrap(gds, n);
    }

    private static VariantParams parseVariantData(IOFMLParseContext ctx) throws ParseException
    {
        return VariantParamsFormat.parse(ctx);
    }

}
