/*
 * Reads an OAP property-edit property as a two-element sequence of a symbol name and a
 * StateRestriction and builds a PropEditProp; unlike the class variant, the name is read as a
 * symbol and converted to its text. Formatting is unsupported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.PropEditProp;
import egr.eai.ofml.oap.StateRestriction;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class OAPPropEditPropFormat extends CobraFormat<PropEditProp> {

    public static final OAPPropEditPropFormat INSTANCE = new OAPPropEditPropFormat();

    private OAPPropEditPropFormat() {
        super(PropEditProp.class);
    }

    public static PropEditProp parse(final IOFMLParseContext context)
        throws ParseException {

        if(consumeNULL(context))
            return null;

        final char endOfSequence = parseBeginOfSequence(context);

        // The symbol's toString text becomes the name, so this element is expected in symbol form
        // rather than as a quoted string.
        final String name = parseSymbol(context).toString();
        skipToNextSequenceElement(context);

        final StateRestriction restriction = parse(StateRestriction.class, context, false);

        skipToEndOfSequence(context, endOfSequence);
        // Null or illegal constructor arguments are turned into a ParseException that keeps the
        // original message.
        try { return new PropEditProp(name, restriction); }
        catch (NullArgumentException | IllegalArgumentException ex) {
            throw Util.gNewParseException(context, "invalid PropEditProp: %s", new Object[] {ex.getMessage()});
        }
    }

    @Override
    protected PropEditProp doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(final Charset cs, final PropEditProp prop, final StringBuilder builder) {
        // Parsing only; any attempt to format through this instance throws.
        throw new UnsupportedOperationException();
    }
}
