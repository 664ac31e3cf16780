/*
 * Reads an OAP property-edit class from a two-element sequence, a string name followed by a
 * StateRestriction, and builds a PropEditClass from them; formatting always throws, so this format
 * only parses.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.PropEditClass;
import egr.eai.ofml.oap.StateRestriction;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class OAPPropEditClassFormat extends CobraFormat<PropEditClass> {

    /**
     * Shared instance; the private constructor keeps callers on this one object.
     */
    public static final OAPPropEditClassFormat INSTANCE = new OAPPropEditClassFormat();

    private OAPPropEditClassFormat() {
        super(PropEditClass.class);
    }

    public static PropEditClass parse(IOFMLParseContext context)
        throws ParseException {

        if(consumeNULL(context))
            return null;

        // The closing character returned here is handed to skipToEndOfSequence below, so the
        // sequence must be opened before any element is read.
        final char endOfSequence = parseBeginOfSequence(context);

        final String name = parseString(context);
        skipToNextSequenceElement(context);

        final StateRestriction restriction = parse(StateRestriction.class, context, false);

        skipToEndOfSequence(context, endOfSequence);
        // Constructor rejections, whether a null or an otherwise illegal argument, are rethrown as
        // ParseException carrying the constructor's message, so callers only ever see parse
        // failures.
        try { return new PropEditClass(name, restriction); }
        catch (NullArgumentException | IllegalArgumentException ex) {
            throw Util.gNewParseException(context, "invalid PropEditClass: %s", new Object[] {ex.getMessage()});
        }
    }

    @Override
    protected PropEditClass doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(final Charset cs, final PropEditClass cls, final StringBuilder builder) {
        throw new UnsupportedOperationException();
    }
}
