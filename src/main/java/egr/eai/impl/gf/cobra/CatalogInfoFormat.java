/*
 * Reads and writes catalog information as a sequence of [key, value] pairs with the keys @CatID,
 * @CatV, @ArtNr and @VarCode. Parsing accepts the pairs in any order, lets a later pair with the
 * same key overwrite an earlier one, and requires CatID; an empty sequence gives CatalogInfo.NULL.
 * Formatting writes CatID first and leaves out a null version and an empty article number or
 * variant code. The instance methods delegate to the static ones.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.types.Version;
import egr.eai.util.PackageId;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class CatalogInfoFormat extends CobraFormat<CatalogInfo> {
    public static final CatalogInfoFormat INSTANCE = new CatalogInfoFormat();

    private CatalogInfoFormat() {
        super(CatalogInfo.class);
    }

    public static CatalogInfo parse(IOFMLParseContext ctx) throws ParseException {
        if (consumeNULL(ctx)) {
            return null;
        }
        // The opening separator is kept and handed to the closing call of the outer sequence; each
        // pair does the same with its own separator.
        char sepStart = parseBeginOfSequence(ctx);
        if (tryParseEndOfSequence(ctx, sepStart)) {
            return CatalogInfo.NULL;
        }
        PackageId cat = null;
        // Defaults for keys that do not appear: no version, and an empty article number and
        // variant code.
        Version catVer = Version.NULL;
        String artNr = "";
        String varCode = "";
        do {
            char sepStartElement = parseBeginOfSequence(ctx);
            Symbol key = SymbolFormat.parse(ctx);
            if (key == null) {
                throw newParseException(ctx, "key of catalog information must not be NULL");
            }
            // Each pair is key, separator, value. The key's symbol text picks the branch, and any
            // other key fails the parse.
            switch (key.toString()) {
                case "CatID":
                    skipToNextSequenceElement(ctx);
                    final Symbol catSymbol = SymbolFormat.parse(ctx);
                    if (catSymbol == null) {
                        throw newParseException(ctx, "value of @CatID must not be NULL");
                    }
                    try {
                        // The symbol text gets an '@' in front and is parsed as a package ID
                        // without a version, the reverse of the @manufacturer_program form written
                        // by format.
                        cat = PackageId.parse("@" + catSymbol.toString(), PackageId.VersionDetail.Nothing);
                    } catch (ParseException ex) {
                        throw newParseException(ctx, "value of @CatID is not a valid ProgID: @%s", catSymbol);
                    }
                    break;
                case "CatV":
                    skipToNextSequenceElement(ctx);
                    final String strCatVer = StringFormat.parse(ctx);
                    // A null or empty version string keeps Version.NULL instead of failing.
                    if (!Strings.gIsNullOrEmpty(strCatVer)) {
                        try {
                            catVer = Version.parse(strCatVer);
                        } catch (ParseException ex) {
                            throw newParseException(ctx, "value of @CatV is not a valid version: %s", strCatVer);
                        }
                    }
                    break;
                case "ArtNr":
                    skipToNextSequenceElement(ctx);
                    artNr = StringFormat.parse(ctx);
                    if (artNr == null) {
                        artNr = "";
                    }
                    break;
                case "VarCode":
                    skipToNextSequenceElement(ctx);
                    varCode = StringFormat.parse(ctx);
                    if (varCode == null) {
                        varCode = "";
                    }
                    break;
                default:
                    throw newParseException(ctx, "invalid or unknown catalog information key: %s", key);
            }
            parseEndOfSequence(ctx, sepStartElement);
        } while (trySkipToNextSequenceElement(ctx));
        parseEndOfSequence(ctx, sepStart);
        // Checked only after the whole sequence is read, so the CatID pair may come last.
        if (cat == null) {
            throw newParseException(ctx, "@CatID missing in catalog information");
        }
        return new CatalogInfo(cat, catVer, artNr, varCode);
    }

    public static void format(Charset encoding, CatalogInfo obj, StringBuilder sb) {
        if (formatNULL(obj, sb)) {
            return;
        }
        sb.append("@(");
        {
            PackageId cat = obj.getCatalogPackage();
            // Without a catalog package only "@()" is written. A package with manufacturer m and
            // program p, a null version and empty strings gives "@([@CatID, @m_p])".
            if (cat != null) {
                sb.append("[@CatID, @").append(cat.getManufacturer()).append('_').append(cat.getProgram()).append(']');
                Version catVer = obj.getCatalogPackageVersion();
                if (!catVer.isNull()) {
                    sb.append(", [@CatV, ");
                    StringFormat.format(encoding, catVer.toString(), sb);
                    sb.append(']');
                }
                String artNr = obj.getBaseArticleNumber();
                if (!artNr.isEmpty()) {
                    sb.append(", [@ArtNr, ");
                    StringFormat.format(encoding, artNr, sb);
                    sb.append(']');
                }
                String varCode = obj.getVariantCode();
                if (!varCode.isEmpty()) {
                    sb.append(", [@VarCode, ");
                    StringFormat.format(encoding, varCode, sb);
                    sb.append(']');
                }
            }
        }
        sb.append(')');
    }

    @Override
    protected CatalogInfo doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset encoding, CatalogInfo obj, StringBuilder sb) {
        format(encoding, obj, sb);
    }
}
