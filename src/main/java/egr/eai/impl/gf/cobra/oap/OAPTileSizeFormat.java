/*
 * Converts between OAP tile-size symbols and TileSize constants. When parsing, it matches the
 * symbol text against each constant's ofmlName; when formatting, it writes '@' plus that name.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.TileSize;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class OAPTileSizeFormat extends CobraFormat<TileSize> {

    public static final OAPTileSizeFormat INSTANCE = new OAPTileSizeFormat();

    private OAPTileSizeFormat() {
        super(TileSize.class);
    }

    public static TileSize parse(final IOFMLParseContext context)
        throws ParseException {

        // No symbol means no tile size, so null is returned rather than an error.
        final Symbol symbol = SymbolFormat.parse(context);
        if(symbol == null)
            return null;

        final String symbolStr = symbol.toString();
        // Comparison is exact string equality, so a difference in case or spelling falls through
        // to the ParseException below.
        for(final TileSize value : TileSize.values())
            if(value.ofmlName().equals(symbolStr))
                return value;

        throw newParseException(
            context, "%s doesn't declare a matching enum constant for '%s'",
            TileSize.class.getName(), symbolStr);
    }

    public static void format(
        final Charset cs, final TileSize size, final StringBuilder builder) {

        // formatNULL handles a null size; only a real constant gets the '@' prefix and its
        // ofmlName.
        if(!formatNULL(size, builder))
            builder.append('@').append(size.ofmlName());
    }

    @Override
    protected TileSize doParse(final IOFMLParseContext context)
            throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final TileSize size, final StringBuilder builder) {

        // doParse and doFormat just forward to the static methods, so both call paths behave the
        // same.
        format(cs, size, builder);
    }
}
