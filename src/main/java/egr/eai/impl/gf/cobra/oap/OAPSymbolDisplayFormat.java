/*
 * Parses an OAP symbol display setting from a sequence of unselected color, selected color,
 * opacity, reflection color and an optional shading flag. Each element is delegated to the vector,
 * double or boolean format, and the values are combined into a SymbolDisplay; formatting is not
 * supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.BooleanFormat;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.DoubleFormat;
import egr.eai.impl.gf.cobra.Vector3Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.SymbolDisplay;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class OAPSymbolDisplayFormat extends CobraFormat<SymbolDisplay> {

    public static final OAPSymbolDisplayFormat INSTANCE = new OAPSymbolDisplayFormat();

    private OAPSymbolDisplayFormat() {
        super(SymbolDisplay.class);
    }

    public static SymbolDisplay parse(final IOFMLParseContext context)
        throws ParseException {

        // A NULL token stands for no display setting at all and yields null.
        if(consumeNULL(context))
            return null;

        final char endOfSequence = parseBeginOfSequence(context);

        final Vector3 unselectedColor = Vector3Format.parse(context);
        skipToNextSequenceElement(context);

        final Vector3 selectedColor = Vector3Format.parse(context);
        skipToNextSequenceElement(context);

        // Opacity is read as a boxed Double, so a NULL element gets through here and the
        // constructor decides whether it is allowed.
        final Double opacity = DoubleFormat.parse(context);
        skipToNextSequenceElement(context);

        final Vector3 reflectionColor = Vector3Format.parse(context);
        // Shading is the only optional element: when no further element follows the reflection
        // color it stays null instead of failing, so a four-element sequence is accepted as well
        // as a five-element one.
        final Boolean shading =
            trySkipToNextSequenceElement(context) ?
            BooleanFormat.parse(context) : null;

        skipToEndOfSequence(context, endOfSequence);
        // A NullArgumentException from the constructor becomes a ParseException that names the
        // rejected argument through getArgumentName.
        try {
            return new SymbolDisplay(
            unselectedColor, selectedColor, opacity, reflectionColor, shading);
        }
        catch(final NullArgumentException ex) {
            throw newParseException(
                null, "invalid NULL value in OAP SymbolDisplay (%s)", ex.getArgumentName());
        }
    }

    @Override
    protected SymbolDisplay doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(final Charset cs, final SymbolDisplay display, final StringBuilder builder) {
        throw new UnsupportedOperationException();
    }
}
