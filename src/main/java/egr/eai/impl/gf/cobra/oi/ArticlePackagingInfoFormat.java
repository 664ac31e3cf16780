/*
 * Parses article packaging information from a fixed eleven-element sequence: width, height, depth,
 * length unit, volume, volume unit, tare weight, net weight, weight unit, items per pack unit and
 * pack units per article. Each element is read with the generic typed parse, checked so that a
 * quantity given in a group is followed by its unit, and stored through the matching setter.
 * Format writes the same fields back in the same order.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticlePackagingInfo;
import egr.eai.types.UnitOfMeasure;
import egr.epr.ieee754.Decimal64;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class ArticlePackagingInfoFormat
    extends CobraFormat<ArticlePackagingInfo>{

    // =========================================================================
    // Static Members
    // =========================================================================

    /** An instance of this format. */
    public static final ArticlePackagingInfoFormat INSTANCE =
        new ArticlePackagingInfoFormat();

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Create a new format for article packaging information.
     */
    private ArticlePackagingInfoFormat() { super(ArticlePackagingInfo.class); }

    // =========================================================================
    // Static Operations
    // =========================================================================

    /**
     * Parse article packaging information from its OFML text
     * representation read from the specified parse context.
     * @param context the OFML parse context to read packaging info from.
     * @return an <code>ArticlePackagingInfo</code> instance from parsed input.
     * @throws ParseException if parsing fails.
     */
    public static ArticlePackagingInfo parse(final IOFMLParseContext context)
        throws ParseException {

        // A NULL token means no packaging info and yields null.
        if(consumeNULL(context))
            return null;

        // The info is filled with one setter call per element, and NULL elements are passed to
        // their setter as null too.
        final ArticlePackagingInfo info =
            new ArticlePackagingInfo();
        final char endOfSequence =
            parseBeginOfSequence(context);

        // True once a quantity in the current group has been read while its unit is still pending;
        // it is cleared at each unit index.
        boolean foundValueWithoutUnit = false;
        // The index serves as both position and field selector, so the bound 11 and both switches
        // must agree with the element order.
        for(int i = 0; i < 11; ++i) {
            // The first element follows the opening directly; every later one needs the separator
            // skipped first.
            if(i != 0)
                skipToNextSequenceElement(context);

            // Indexes 0 to 2, 4, 6 and 7 are Decimal64 quantities, 3, 5 and 8 are units, and 9 and
            // 10 are integer counts.
            final Class<?> elementType;
            switch(i) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 6:
                case 7:
                    elementType = Decimal64.class;
                    break;
                case 3:
                case 5:
                case 8:
                    elementType = UnitOfMeasure.class;
                    break;
                case 9:
                case 10:
                    elementType = Integer.class;
                    break;
                default:
                    // The loop keeps i within 0 to 10, so this branch is unreachable.
                    throw new AssertionError();
            }

            final Object element = parse(elementType, context, false);
            // A unit index closes the group before it: if any quantity in that group was non-NULL,
            // the unit must be too. For example, width 10 with NULL height, depth and length unit
            // fails with "unit missing", all four NULL passes, and a unit without any quantity is
            // accepted.
            if(i == 3 || i == 5 || i== 8) {
                if(element == null && foundValueWithoutUnit)
                    throw newParseException(context, "unit missing");
                foundValueWithoutUnit = false;
            }
            else
                foundValueWithoutUnit |= (element != null);

            // A setter's rejection of a value is reported as a ParseException with the element
            // index, for example index 6 for the tare weight.
            try {
                switch(i) {
                    case 0:
                        info.setWidth((Decimal64)element);
                        break;
                    case 1:
                        info.setHeight((Decimal64)element);
                        break;
                    case 2:
                        info.setDepth((Decimal64)element);
                        break;
                    case 3:
                        info.setLengthUnit((UnitOfMeasure)element);
                        break;
                    case 4:
                        info.setVolume((Decimal64)element);
                        break;
                    case 5:
                        info.setVolumeUnit((UnitOfMeasure)element);
                        break;
                    case 6:
                        info.setTareWeight((Decimal64)element);
                        break;
                    case 7:
                        info.setNetWeight((Decimal64)element);
                        break;
                    case 8:
                        info.setWeightUnit((UnitOfMeasure)element);
                        break;
                    case 9:
                        info.setItemsPerPackUnit((Integer)element);
                        break;
                    case 10:
                        info.setPackUnitsPerArticle((Integer)element);
                        break;
                }
            }
            catch(final IllegalArgumentException ex) {
                throw newParseException(context,
                    "article packaging info, index %d: %s", i, ex.getMessage());
            }
        }
        skipToEndOfSequence(context, endOfSequence);
        return info;
    }

    // package-private static operations

    static void format(final Charset cs, final ArticlePackagingInfo info, final StringBuilder builder) {

        // The array order matches the indexes parse expects, including the unit positions at 3, 5
        // and 8.
        if(!formatNULL(info, builder))
            format(cs, new Object[] {
                info.getWidth(), info.getHeight(), info.getDepth(),
                info.getLengthUnit(),
                info.getVolume(),
                info.getVolumeUnit(),
                info.getTareWeight(), info.getNetWeight(),
                info.getWeightUnit(),
                info.getItemsPerPackUnit(), info.getPackUnitsPerArticle()},
                builder);
    }

    // =========================================================================
    // Inherited Operations
    // =========================================================================

    @Override
    protected ArticlePackagingInfo doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final ArticlePackagingInfo info, final StringBuilder builder) {

        // Forwards to the package-private static format, so instance and static formatting produce
        // the same text.
        format(cs, info, builder);
    }
}
