package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.AddStateCode;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class AddStateCodeFormat
    extends CobraFormat<AddStateCode> {

    // =========================================================================
    // Static Members
    // =========================================================================

    /** An instance of this format. */
    public static final AddStateCodeFormat INSTANCE = new AddStateCodeFormat();

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Create a new format for OFML additional state codes.
     */
    private AddStateCodeFormat() { super(AddStateCode.class); }

    // =========================================================================
    // Static Operations
    // =========================================================================

    /**
     * Parse an additional state code from its OFML text representation
     * read from the given parse context.
     * @param context the OFML parse context containing the text.
     * @return an additional state code from the parsed text.
     * @throws ParseException if parsing fails.
     */
    public static AddStateCode parse(final IOFMLParseContext context)
        throws ParseException {

        // A NULL literal yields null. Otherwise a two-element sequence is expected: the domain
        // symbol, then the code string.
        if(consumeNULL(context))
            return null;
        final char endOfSequence = parseBeginOfSequence(context);

        // Both elements are mandatory. A null domain or null code fails parsing instead of
        // producing a code with a null field.
        final Symbol domainSymbol = SymbolFormat.parse(context);
        if(domainSymbol == null)
            throw newParseException(
                context, "domain of additional state code must not be null");
        skipToNextSequenceElement(context);

        final String code = StringFormat.parse(context);
        if(code == null)
            throw newParseException(
                context, "value of additional state code must not be null");

        // The sequence is closed with parseEndOfSequence directly after the code, not with
        // skipToEndOfSequence as the other formats here do.
        parseEndOfSequence(context, endOfSequence);
        // The domain is stored as the text of its symbol, not as the symbol itself.
        return new AddStateCode(domainSymbol.toString(), code);
    }

    /**
     * Format an additional state code as OFML text and appends the text to
     * the specified string builder.
     * @param cs the character set to use.
     * @param code the additional state code to format.
     * @param builder the string builder to append format to.
     */
    public static void format(
        final Charset cs, final AddStateCode code, final StringBuilder builder) {

        // Writes "[domain, code]", the same element order parse reads, so formatted output parses
        // back to an equal domain and code. A null code is written by formatNULL.
        if(!formatNULL(code, builder)) {
            builder.append('[');
            SymbolFormat.format(cs, code.getDomain(), builder);
            builder.append(", "); StringFormat.format(cs, code.getCode(), builder);
            builder.append(']');
        }
    }

    // =========================================================================
    // Inherited Operations
    // =========================================================================

    @Override
    protected AddStateCode doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final AddStateCode code, final StringBuilder builder) {

        format(cs, code, builder);
    }
}
