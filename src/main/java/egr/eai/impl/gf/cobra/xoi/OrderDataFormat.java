/*
 * Reads one order item record from the parse context into a new OrderData. The record is a
 * sequence whose elements come in a fixed order: item type, ID list, label, position, article
 * numbers, descriptions, feature description, article features, price with quantity, and
 * additional article information. Each element has its own static helper that reads from the
 * current position and fills the matching setters. parse separates the elements with
 * skipToNextSequenceElement and closes the sequence with the end character returned when it was
 * opened; nested sequences are opened and closed the same way. Optional parts fall back to empty
 * strings, empty lists or defaults when NULL is read, while required values throw a
 * ParseException; formatting back to text is not supported.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.Decimal64Format;
import egr.eai.impl.gf.cobra.IntegerFormat;
import egr.eai.impl.gf.cobra.ListFormat;
import egr.eai.impl.gf.cobra.PackageIdFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.impl.gf.cobra.oi.ArticlePriceFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.ofml.xoi.OrderData;
import egr.eai.ofml.xoi.OrderItemType;
import egr.eai.types.UnitOfMeasure;
import egr.eai.util.PackageId;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class OrderDataFormat
    extends CobraFormat<OrderData> {

    /**
     * The constructor is private, so this is the only instance of the class.
     */
    public static final OrderDataFormat INSTANCE = new OrderDataFormat();

    private OrderDataFormat() {
        super(OrderData.class);
    }

    /**
     * A leading NULL yields null instead of an OrderData. The helpers must run in this order
     * because each reads from wherever the previous one stopped; parseArticleNumbers also reads
     * the item type that parseItemType stored.
     */
    public static OrderData parse(final IOFMLParseContext context) throws ParseException {
        if (consumeNULL(context)) return null;

        final OrderData orderData = new OrderData();
        // The returned char is the closing delimiter matching this opening one; it is handed to
        // skipToEndOfSequence at the end.
        final char matchingEndOfSequence = parseBeginOfSequence(context);
        parseItemType(context, orderData);
        skipToNextSequenceElement(context);
        parseIdList(context, orderData);
        skipToNextSequenceElement(context);
        parseLabel(context, orderData);
        skipToNextSequenceElement(context);
        parsePosition(context, orderData);
        skipToNextSequenceElement(context);
        parseArticleNumbers(context, orderData);
        skipToNextSequenceElement(context);
        parseDescriptions(context, orderData);
        skipToNextSequenceElement(context);
        parseFeatureDescription(context, orderData);
        skipToNextSequenceElement(context);
        parseArticleFeatures(context, orderData);
        skipToNextSequenceElement(context);
        parsePrice(context, orderData);
        skipToNextSequenceElement(context);
        parseAdditionalArticleInfo(context, orderData);
        skipToEndOfSequence(context, matchingEndOfSequence);
        return orderData;
    }

    @Override
    protected OrderData doParse(final IOFMLParseContext context) throws ParseException {
        // Delegates to the static parse so instance-based and static callers share one code path.
        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset charset,
        final OrderData value,
        final StringBuilder target
    ) {
        // Only parsing is implemented; formatting through this class always throws.
        throw new UnsupportedOperationException("formatting of OrderData not supported");
    }

    private static void parseItemType(final IOFMLParseContext context, final OrderData orderData) throws ParseException {
        final OrderItemType itemType = parse(OrderItemType.class, context, false);
        // The item type is required, unlike most later parts, because parseArticleNumbers branches
        // on it.
        if (itemType == null) throw newParseException(context, "order item type is NULL");
        orderData.setType(itemType);
    }

    private static void parseIdList(final IOFMLParseContext context, final OrderData orderData) throws ParseException {
        final char matchingEndOfSequence = parseBeginOfSequence(context);

        // An empty sequence stores an empty immutable list and skips the loop, which would
        // otherwise try to read a symbol.
        if (tryParseEndOfSequence(context, matchingEndOfSequence)) {
            orderData.setIDs(Immutable.emptyList());
            return;
        }

        final ArrayList<String> ids = new ArrayList<>(4);
        while (true) {
            // IDs are read as symbols and stored in their string form, so a list like (a, NULL, b)
            // stores two IDs.
            final Symbol id = SymbolFormat.parse(context);
            if (id != null) {
                // yes, we intentionally ignore NULL IDs here!
                ids.add(id.toString());
            }

            // The loop continues while a separator follows; once none does, parseEndOfSequence
            // requires the closing delimiter.
            if (!trySkipToNextSequenceElement(context)) break;
        }

        parseEndOfSequence(context, matchingEndOfSequence);
        orderData.setIDs(ids);
    }

    private static void parseLabel(final IOFMLParseContext context, final OrderData orderData) throws ParseException {
        // A NULL label is turned into a non-null value by Strings.gEnsureNonNull rather than
        // rejected.
        orderData.setLabel(Strings.gEnsureNonNull(StringFormat.parse(context)));
    }

    private static void parsePosition(final IOFMLParseContext context, final OrderData orderData) throws ParseException {
        // A NULL position clears both the hierarchical vector and the position string instead of
        // failing.
        if (consumeNULL(context)) {
            orderData.setHierarchicalPosition(Immutable.emptyList());
            orderData.setPositionString("");
            return;
        }

        final char matchingEndOfSequence = parseBeginOfSequence(context);
        // A non-NULL position is a two-element sequence: an integer vector, then a string.
        parseHierarchicalPosition(context, orderData);
        skipToNextSequenceElement(context);
        parsePositionString(context, orderData);
        skipToEndOfSequence(context, matchingEndOfSequence);
    }

    private static void parseHierarchicalPosition(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        final char matchingEndOfSequence = parseBeginOfSequence(context);

        if (tryParseEndOfSequence(context, matchingEndOfSequence)) {
            orderData.setHierarchicalPosition(Immutable.emptyList());
            return;
        }

        // Unlike the ID list, a NULL component rejects the whole record; for example, the input
        // (1, 2, 5) becomes [1, 2, 5].
        final ArrayList<Integer> position = new ArrayList<>(3);

        while (true) {
            final Integer component = IntegerFormat.parse(context);
            if (component == null) {
                throw newParseException(context, "hierarchical position vector contains NULL");
            }
            position.add(component);
            if (!trySkipToNextSequenceElement(context)) break;
        }

        parseEndOfSequence(context, matchingEndOfSequence);
        orderData.setHierarchicalPosition(position);
    }

    private static void parsePositionString(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        orderData.setPositionString(Strings.gEnsureNonNull(StringFormat.parse(context)));
    }

    private static void parseArticleNumbers(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        // initialize fields to defaults
        orderData.setBaseArticleSpecification("");
        orderData.setFinalArticleSpecification("");
        orderData.setVariantCode("");
        orderData.setUseFinalArticleSpecification(false);
        // Defaults are set before any NULL check, so the early NULL return and the folder case
        // both leave every article-number field with a defined value.
        orderData.setProgID(null);

        // return now if the article-numbers sequence is NULL
        if (consumeNULL(context)) return;

        // handle special case: order items representing folders
        if (orderData.getType() == OrderItemType.Folder) {
            // For folder items this element is a package ID rather than a sequence, so only progID
            // is set and the specifications keep their empty defaults.
            orderData.setProgID(PackageIdFormat.parse(context));
            return;
        }

        // handle generic case:
        final char matchingEndOfSequence = parseBeginOfSequence(context);

        // base article specification
        orderData.setBaseArticleSpecification(Strings.gEnsureNonNull(StringFormat.parse(context)));
        skipToNextSequenceElement(context);

        // final article specification
        orderData.setFinalArticleSpecification(Strings.gEnsureNonNull(StringFormat.parse(context)));
        skipToNextSequenceElement(context);

        // variant code
        orderData.setVariantCode(Strings.gEnsureNonNull(StringFormat.parse(context)));
        skipToNextSequenceElement(context);

        // use-final-specification index
        final Integer useFinalArticleSpecificationIndex = IntegerFormat.parse(context);
        // The index chooses between the base specification (0) and the final specification (1).
        // NULL or any other value aborts; for example, 1 sets useFinalArticleSpecification to
        // true.
        if (useFinalArticleSpecificationIndex == null ||
            useFinalArticleSpecificationIndex < 0 ||
            useFinalArticleSpecificationIndex > 1)
        {
            throw newParseException(context, "article number index is NULL or out of range");
        }
        orderData.setUseFinalArticleSpecification(useFinalArticleSpecificationIndex == 1);

        // Optional generating program ID
        if (trySkipToNextSequenceElement(context)) {
            // The fifth element is read only if a separator follows the index; otherwise progID
            // stays at its null default.
            orderData.setProgID(PackageIdFormat.parse(context));
        }

        skipToEndOfSequence(context, matchingEndOfSequence);
    }

    private static void parseDescriptions(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        // A NULL descriptions element gives empty short and long descriptions and the DEFAULT
        // mode.
        if (consumeNULL(context)) {
            orderData.setShortDescription(Immutable.emptyList());
            orderData.setLongDescription(Immutable.emptyList());
            orderData.setDescriptionMode(ArticleDescriptionMode.DEFAULT);
            return;
        }

        final char matchingEndOfSequence = parseBeginOfSequence(context);
        orderData.setShortDescription(parseDescription(context));
        skipToNextSequenceElement(context);
        orderData.setLongDescription(parseDescription(context));
        skipToNextSequenceElement(context);

        final Integer descriptionMode = IntegerFormat.parse(context);
        // The range check keeps the values() lookup below in bounds. The integer is used as an
        // ordinal, so 2 selects the third constant declared in ArticleDescriptionMode.
        if (descriptionMode == null || descriptionMode < 0 || descriptionMode > 2) {
            throw newParseException(context, "description mode is NULL or out of range");
        }
        orderData.setDescriptionMode(ArticleDescriptionMode.values()[descriptionMode]);

        skipToEndOfSequence(context, matchingEndOfSequence);
    }

    /**
     * Helper method to parse the short and long descriptions from descriptions. This method is similar to
     * #parseFeatureDescription, except it does not use ListFormat and implements the top level sequence manually to
     * properly deal with NULL and empty list.
     *
     * @param context the parse context
     * @return the parsed description
     * @throws ParseException if parsing fails
     */
    private static List<String> parseDescription(final IOFMLParseContext context)
        throws ParseException {

        if (consumeNULL(context)) return Collections.emptyList();

        final char matchingEndOfSequence = parseBeginOfSequence(context);

        if (tryParseEndOfSequence(context, matchingEndOfSequence)) {
            return Immutable.emptyList();
        }

        final ArrayList<String> lines = new ArrayList<>(2);

        while (true) {
            final String line = StringFormat.parse(context);
            // A NULL entry aborts parsing rather than being dropped as in parseIdList.
            if (line == null) {
                throw newParseException(context, "description line list contains NULL");
            }
            lines.add(line);
            if (!trySkipToNextSequenceElement(context)) break;
        }

        parseEndOfSequence(context, matchingEndOfSequence);
        return lines;
    }

    private static void parseFeatureDescription(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        // ListFormat returns null for a NULL list, which is stored as an empty list; a list
        // holding any NULL line is rejected as a whole.
        List<ArticleFeatureLine> lines = ListFormat.parse(ArticleFeatureLine.class, context);
        if (lines == null) {
            lines = Immutable.emptyList();
        }
        else if (lines.stream().anyMatch(Objects::isNull)) {
            throw newParseException(context, "feature description line must not be NULL");
        }
        orderData.setFeatureDescription(lines);
    }

    private static void parseArticleFeatures(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        final ArticleFeature[] articleFeatures = parse(ArticleFeature[].class, context, false);

        // NULL and a zero-length array both store an empty immutable list.
        if (articleFeatures == null || articleFeatures.length == 0) {
            orderData.setArticleFeatures(Immutable.emptyList());
            return;
        }

        final ArrayList<ArticleFeature> features = new ArrayList<>(articleFeatures.length);

        for (final ArticleFeature feature : articleFeatures) {
            if (feature == null) {
                // features.size() equals the array position of the NULL entry because every
                // earlier entry was added; for example, a NULL third feature reports index 2. The
                // 7 is the zero-based place of the feature list in the outer order-data sequence.
                throw newParseException(null, "orderData[7][%d] is NULL", features.size());
            }
            features.add(feature);
        }

        orderData.setArticleFeatures(features);
    }

    private static void parsePrice(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        // A NULL price element clears the price and sets the quantity to zero.
        if (consumeNULL(context)) {
            orderData.setArticlePrice(null);
            orderData.setQuantity(Decimal64.ZERO);
            return;
        }

        final char matchingEndOfSequence = parseBeginOfSequence(context);
        // The price is stored as ArticlePriceFormat returns it, while the quantity must be present
        // and finite.
        final ArticlePrice price = ArticlePriceFormat.parse(context);
        skipToNextSequenceElement(context);
        final Decimal64 quantity = Decimal64Format.parse(context);
        if (quantity == null) {
            throw newParseException(context, "quantity is NULL");
        }
        assert quantity != null;
        // Rejects non-finite decimal values, such as infinities or NaN, that a NULL check alone
        // would let through.
        if (!quantity.isFinite()) {
            throw newParseException(context, "quantity is not finite: %s", quantity);
        }
        skipToEndOfSequence(context, matchingEndOfSequence);

        // Both fields are set only after the whole sequence has been read, so a failure partway
        // through leaves them unchanged.
        orderData.setArticlePrice(price);
        orderData.setQuantity(quantity);
    }

    private static void parseAdditionalArticleInfo(
        final IOFMLParseContext context,
        final OrderData orderData
    ) throws ParseException {
        // initialize fields to defaults
        orderData.setPackageId(null);
        orderData.setManufacturerId("");
        orderData.setSeriesId("");
        orderData.setSourceOfData("");
        orderData.setAccountGroup("");
        orderData.setControlCode("");
        orderData.setProductHierarchy("");
        orderData.setOrderUnit(UnitOfMeasure.ZZ);
        // Because the defaults come first, a NULL section or a short sequence leaves the unread
        // fields at these values. For example, a sequence of three strings sets only the package,
        // manufacturer and series.
        orderData.setOrderUnitDescription("");

        if (consumeNULL(context)) return;

        final char matchingEndOfSequence = parseBeginOfSequence(context);
        // Starting at -1 makes the increment at the top of the loop give the first element index
        // 0.
        int index = -1;

        while (true) {
            ++index;

            // Positions 0 to 8 map to the nine fields. Any further elements are parsed generically
            // and discarded, so a sequence with more than nine entries is still accepted.
            if (index >= 9) {
                // ignore trailing element(s)
                parse(context, false);
            }
            else {
                // NULL and empty strings are equivalent
                final String next = StringFormat.parse(context);
                // A NULL or empty entry keeps the default for its field; for example, an empty
                // manufacturer leaves "".
                if (!Strings.gIsNullOrEmpty(next)) {
                    switch (index) {
                        case 0: try {
                            // Entry 0 is parsed as a package ID allowing any version detail and
                            // then resolved through the context. A syntax error or an unknown
                            // package is rethrown as a ParseException that includes the text.
                            orderData.setPackageId(context.resolvePartialPackageId(
                                PackageId.parse(next, PackageId.VersionDetail.Any)
                            ));
                            break;
                        } catch (final ParseException ex) {
                            throw newParseException(
                                context,
                                "invalid package name in additional article information: %s",
                                next
                            );
                        } catch (final PackageNotFoundException ex) {
                            throw newParseException(
                                context,
                                "unknown package name in additional article information: %s",
                                next
                            );
                        }
                        // The break inside the try leaves the switch. If the setter throws
                        // IllegalArgumentException for a rejected ID, it becomes a ParseException
                        // that names the value; the series case at index 2 works the same way.
                        case 1: try {
                            orderData.setManufacturerId(next);
                            break;
                        } catch (final IllegalArgumentException ex) {
                            throw newParseException(
                                context,
                                "invalid manufacturer ID in additional article information: %s",
                                next
                            );
                        }
                        case 2: try {
                            orderData.setSeriesId(next);
                            break;
                        } catch (final IllegalArgumentException ex) {
                            throw newParseException(
                                context,
                                "invalid series ID in additional article information: %s",
                                next
                            );
                        }
                        case 3: orderData.setSourceOfData(next); break;
                        case 4: orderData.setAccountGroup(next); break;
                        case 5: orderData.setControlCode(next); break;
                        case 6: orderData.setProductHierarchy(next); break;
                        case 7: try {
                            // The unit text is looked up through UnitOfMeasure.getInstance. An
                            // IllegalArgumentException from the lookup becomes a ParseException,
                            // and the ZZ default remains only when the entry is NULL or empty.
                            orderData.setOrderUnit(UnitOfMeasure.getInstance(next));
                            break;
                        } catch (final IllegalArgumentException ex) {
                            throw newParseException(
                                context,
                                "invalid order unit in additional article information: %s",
                                next
                            );
                        }
                        case 8: orderData.setOrderUnitDescription(next); break;
                    }
                }
            }

            // The loop ends when no separator follows; the closing delimiter must then match the
            // opening one.
            if (!trySkipToNextSequenceElement(context)) break;
        }

        parseEndOfSequence(context, matchingEndOfSequence);
    }

}
