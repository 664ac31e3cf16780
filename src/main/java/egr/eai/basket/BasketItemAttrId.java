package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlType;

/**
 * Identifiers of built-in attributes of an {@link IBasketItem}.
 *
 * <p>Each built-in attribute is associated with the ID of a built-in column; {@link #Undefined} and
 * {@link #UserDefined} are associated with {@link ColumnId#NULL}.</p>
 *
 * @see     ColumnId
 *
 */
@XmlType(name = "BasketItemAttrId")
// @checkstyle MemberName (4 lines)
public enum BasketItemAttrId
{
    /** Invalid attribute ID. */
    Undefined               (ColumnId.NULL),
    /** User-defined attribute. */
    UserDefined             (ColumnId.NULL),
    /** Manufacturer. */
    Manufacturer            (IBasketColumn.CID_MANUFACTURER),
    /** Series. */
    Series                  (IBasketColumn.CID_SERIES),
    /** Article number. */
    ArticleNumber           (IBasketColumn.CID_ARTNR),
    /** Description. */
    Description             (IBasketColumn.CID_DESCR),
    /** Quantity. */
    Quantity                (IBasketColumn.CID_QUANTITY),
    /** Single-item purchase price. */
    SinglePurchasePrice     (IBasketColumn.CID_SINGLE_PURCHASE_PRICE),
    /** Total purchase price. */
    TotalPurchasePrice      (IBasketColumn.CID_TOTAL_PURCHASE_PRICE),
    /** Single-item sales price. */
    SingleSalesPrice        (IBasketColumn.CID_SINGLE_SALES_PRICE),
    /** Total sales price. */
    TotalSalesPrice         (IBasketColumn.CID_TOTAL_SALES_PRICE),
    /** Single-item net price. */
    SingleNetPrice          (IBasketColumn.CID_SINGLE_NET_PRICE),
    /** Total net price. */
    TotalNetPrice           (IBasketColumn.CID_TOTAL_NET_PRICE),
    /** Single-item gross price. */
    SingleGrossPrice        (IBasketColumn.CID_SINGLE_GROSS_PRICE),
    /** Total gross price. */
    TotalGrossPrice         (IBasketColumn.CID_TOTAL_GROSS_PRICE),
    /** Position. */
    Position                (IBasketColumn.CID_POSITION),
    /** Catalog image. */
    CatalogImage            (IBasketColumn.CID_CAT_IMAGE),
    /** Generated image. */
    GeneratedImage          (IBasketColumn.CID_GEN_IMAGE),
    /** Article image. */
    ArticleImage            (IBasketColumn.CID_ART_IMAGE),
    ;

    /**
     * Mapping of {@link ColumnId column IDs} to {@link BasketItemAttrId attribute IDs}.
     */
    private static final HashMap<ColumnId, BasketItemAttrId> s_col2attrId;
    /**
     * Runs after every constant is constructed, so values() is complete. Constants whose column ID
     * is NULL (Undefined, UserDefined) are left out, so a NULL lookup falls through to
     * UserDefined. The map relies on ColumnId equality. If two constants ever shared a column ID,
     * the later one in declaration order would win.
     */
    static
    {
        s_col2attrId = new HashMap<>();

        final HashMap<ColumnId, BasketItemAttrId> col2attrId = s_col2attrId;

        for (final BasketItemAttrId id : BasketItemAttrId.values())
        {
            final ColumnId columnId = id.getColumnId();

            if (!columnId.isNull())
            {
                col2attrId.put(columnId, id);
            }
        }
    }

    /** The associated column ID. */
    private final ColumnId m_colId;

    /**
     * Initializes a new instance of the {@link BasketItemAttrId} class using the specified associated column ID.
     *
     * @param   colId
     *          The ID of the column that the new attribute ID is associated with.
     *          May be {@link ColumnId#NULL} for non-built-in types.
     */
    private BasketItemAttrId(final ColumnId colId)
    {
        m_colId     = colId;
    }

    /**
     * Gets the ID of the column that this attribute type is associated with.
     *
     * @return  The column ID, or {@link ColumnId#NULL} for non-built-in types.
     *          For example, the associated column ID of {@link #Manufacturer} is
     *          {@link IBasketColumn#CID_MANUFACTURER}.
     */
    public ColumnId getColumnId()
    {
        return m_colId;
    }

    /**
     * Parses a column ID as an attribute ID.
     *
     * @param   id
     *          ID to parse.
     *
     * @return  The parsed ID. Invalid/non-built-in IDs are parsed into the value 'UserDefined'.
     */
    public static BasketItemAttrId ofColumnId(final ColumnId id)
    {
        // Unknown column IDs, ColumnId.NULL and a null argument all miss the map and yield
        // UserDefined, never Undefined.
        final BasketItemAttrId attrId = s_col2attrId.get(id);

        return (attrId != null) ? attrId : BasketItemAttrId.UserDefined;
    }

    private static volatile AttributeParser<BasketItemAttrId> s_parser;

    /**
     * Lazily creates the shared parser. Concurrent first calls may each build one and the last
     * write wins. Every instance behaves the same, so either may be kept. The volatile field
     * publishes the instance, and the local copy reads it only once.
     */
    public static AttributeParser<BasketItemAttrId> parser()
    {
        AttributeParser<BasketItemAttrId> s_parser = BasketItemAttrId.s_parser;

        if (s_parser == null)
        {
            s_parser = new AttributeParser<BasketItemAttrId>()
            {
                @Override
                public BasketItemAttrId parse(final String value) throws IllegalArgumentException
                {
                    final BasketItemAttrId attrId;
                    // Names must match exactly, camel case with a lowercase first letter. There is
                    // no case for Undefined, so it can never be parsed. A null value throws
                    // NullPointerException from the string switch.
                    switch (value)
                    {
                        case "userDefined":         attrId = BasketItemAttrId.UserDefined; break;
                        case "manufacturer":        attrId = BasketItemAttrId.Manufacturer; break;
                        case "series":              attrId = BasketItemAttrId.Series; break;
                        case "articleNumber":       attrId = BasketItemAttrId.ArticleNumber; break;
                        case "description":         attrId = BasketItemAttrId.Description; break;
                        case "quantity":            attrId = BasketItemAttrId.Quantity; break;
                        case "singlePurchasePrice": attrId = BasketItemAttrId.SinglePurchasePrice; break;
                        case "totalPurchasePrice":  attrId = BasketItemAttrId.TotalPurchasePrice; break;
                        case "singleSalesPrice":    attrId = BasketItemAttrId.SingleSalesPrice; break;
                        case "totalSalesPrice":     attrId = BasketItemAttrId.TotalSalesPrice; break;
                        case "singleNetPrice":      attrId = BasketItemAttrId.SingleNetPrice; break;
                        case "totalNetPrice":       attrId = BasketItemAttrId.TotalNetPrice; break;
                        case "singleGrossPrice":    attrId = BasketItemAttrId.SingleGrossPrice; break;
                        case "totalGrossPrice":     attrId = BasketItemAttrId.TotalGrossPrice; break;
                        case "position":            attrId = BasketItemAttrId.Position; break;
                        case "catalogImage":        attrId = BasketItemAttrId.CatalogImage; break;
                        case "generatedImage":      attrId = BasketItemAttrId.GeneratedImage; break;
                        case "articleImage":        attrId = BasketItemAttrId.ArticleImage; break;
                        default:
                            throw new IllegalArgumentException("invalid basket item attribute ID: " + value);
                    }
                    return attrId;
                }
            };
            BasketItemAttrId.s_parser = s_parser;
        }
        return s_parser;
    }
}
