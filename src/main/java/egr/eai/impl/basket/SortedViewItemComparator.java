/*
 * Orders basket view items for a sorted view. Items are compared first by the position of their
 * sort group, then by each column order of that group until one differs, and finally by their
 * basket item position number. Values that are missing are placed before or after present values,
 * following each column order. Collation keys for descriptions are cached per item instance for
 * the life of the comparator. Checked exceptions raised while reading fields are wrapped in
 * ViewItemSortException, because Comparator.compare cannot throw them.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BasketItemAttrId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnSortOrder;
import egr.eai.basket.GetFieldFlag;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.SortGroup;
import egr.eai.basket.currency.ICurrencyConverter;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.LanguageList;

import java.math.RoundingMode;
import java.text.CollationKey;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class SortedViewItemComparator implements Comparator<BasketViewItem> {

    private final BasketViewSortSpec m_sortSpec;

    /**
     * Keyed by object identity, so each view item instance computes its collation key only once.
     */
    private final Map<BasketViewItem, CollationKey> m_collKeys = new IdentityHashMap<>();

    /**
     * Flags passed to getField for columns without a dedicated accessor.
     */
    private static final Flags<GetFieldFlag> GET_FIELD_FLAGS = new Flags<>(GetFieldFlag.UseDefault,
            GetFieldFlag.ExpandVariables, GetFieldFlag.NoImages);

    /**
     * Creates a new instance.
     *
     * @param sortSpec
     *        the sort specification
     */
    SortedViewItemComparator(BasketViewSortSpec sortSpec) {
        m_sortSpec = sortSpec;
    }

    // ****************************************************************
    // * Class Comparator
    // ****************************************************************

    @Override
    public int compare(BasketViewItem item1, BasketViewItem item2) {
        try {
            final SortGroup sortGroup1 = m_sortSpec.getSortGroup(item1);
            final SortGroup sortGroup2 = m_sortSpec.getSortGroup(item2);
            int result = Integer.compare(sortGroup1.getGroupPosition(), sortGroup2.getGroupPosition());
            if (result == 0) {
                assert sortGroup1 == sortGroup2;
                // getItemOrder is cast through a raw List to read ColumnSortOrder elements.
                for (final ColumnSortOrder order : (List<ColumnSortOrder>) (List) sortGroup1.getItemOrder()) {
                    final ColumnId columnId = order.getColumnId();
                    final BasketItemAttrId attrId = BasketItemAttrId.ofColumnId(columnId);
                    switch (attrId) {
                    case Manufacturer:
                        result = compare(order, //
                                getManufacturer(item1), getManufacturer(item2));
                        break;
                    case Series:
                        result = compare(order, //
                                getSeries(item1), getSeries(item2));
                        break;
                    case ArticleNumber:
                        result = compare(order, //
                                getArticleNumber(item1), getArticleNumber(item2));
                        break;
                    case Description:
                        result = compare(order, //
                                getDescription(item1), getDescription(item2));
                        break;
                    case Quantity:
                        result = compare(order, //
                                getQuantity(item1), getQuantity(item2));
                        break;
                    case SinglePurchasePrice:
                        result = compare(order, //
                                getSinglePurchasePrice(item1), getSinglePurchasePrice(item2));
                        break;
                    case TotalPurchasePrice:
                        result = compare(order, //
                                getTotalPurchasePrice(item1), getTotalPurchasePrice(item2));
                        break;
                    case SingleNetPrice:
                    // Net, sales and gross columns all sort by the sales price; the total columns
                    // below behave the same way.
                    case SingleSalesPrice:
                        // $FALL-THROUGH$
                    case SingleGrossPrice:
                        result = compare(order, //
                                getSingleSalesPrice(item1), getSingleSalesPrice(item2));
                        break;
                    case TotalNetPrice:
                    case TotalSalesPrice:
                        // $FALL-THROUGH$
                    case TotalGrossPrice:
                        result = compare(order, //
                                getTotalSalesPrice(item1), getTotalSalesPrice(item2));
                        break;
                    default:
                        result = compare(order, //
                                getField(item1, columnId), getField(item2, columnId));
                        break;
                    }
                    // The first column that tells the items apart decides the result; later
                    // columns are not read.
                    if (result != 0) {
                        break;
                    }
                }
                // When all columns are equal, the basket position number decides the order.
                if (result == 0) {
                    result = m_sortSpec.getBasketItemPositionNumber(item1)
                            .compareTo(m_sortSpec.getBasketItemPositionNumber(item2));
                }
            }
            return result;
        } catch (ArgumentException | DatabaseException | DataProcessingException | InconsistentStateException ex) {
            throw new ViewItemSortException(ex);
        }
    }

    // ****************************************************************
    // * Comparison methods
    // ****************************************************************

    private int compare(ColumnSortOrder order, String item1, String item2) {
        // Case is ignored, so "abc" and "ABC" are equal and the next column decides.
        return compare(order, item1, item2, String::compareToIgnoreCase);
    }

    private int compare(ColumnSortOrder order, CollationKey item1, CollationKey item2) {
        return compare(order, item1, item2, CollationKey::compareTo);
    }

    private int compare(ColumnSortOrder order, Decimal64 item1, Decimal64 item2) {
        return compare(order, item1, item2, Decimal64::compareTo);
    }

    /**
     * Null and invalid amounts count as missing. When the currencies differ, both amounts are
     * first converted to the reference currency, so 10 EUR against 12 USD is compared as two
     * reference amounts. A conversion that fails yields null, which is then placed as missing.
     */
    private int compare(ColumnSortOrder order, Money item1, Money item2) {
        if (item1 != null && (item1.isNull() || item1.isInvalid())) {
            item1 = null;
        }
        if (item2 != null && (item2.isNull() || item2.isInvalid())) {
            item2 = null;
        }
        if (item1 != null && item2 != null && !(item1.getCurrency().equals(item2.getCurrency()))) {
            item1 = convertToReferenceCurrency(item1);
            item2 = convertToReferenceCurrency(item2);
        }
        return compare(order, item1, item2, (a, b) -> a.getValue().compareTo(b.getValue()));
    }

    /**
     * Returns null when the currency is unknown to the converter.
     */
    private Money convertToReferenceCurrency(Money money) {
        try {
            final ICurrencyConverter converter = m_sortSpec.getCurrencyConverter();
            return converter.convert(money, converter.getCurrencies().getReferenceCurrency(), -1,
                    RoundingMode.HALF_EVEN);
        } catch (UnknownCurrencyException ex) {
            return null;
        }
    }

    /**
     * Only null placement depends on order, and comp's result is returned unchanged. With
     * isUndefinedFirst() false, a null item1 against a value gives 1. With it true, the result is
     * -1.
     */
    private <T> int compare(ColumnSortOrder order, T item1, T item2, Comparator<T> comp) {
        int result;
        if (item1 == null || item2 == null) {
            if (item1 != item2) {
                // Example: item1 null and item2 present with isUndefinedFirst() true gives true ^
                // true, which is false, so -1 and item1 comes first.
                result = (item1 == null ^ order.isUndefinedFirst()) ? 1 : -1;
            } else {
                result = 0;
            }
        } else {
            result = comp.compare(item1, item2);
        }
        return result;
    }

    // ****************************************************************
    // * Access view item sort fields
    // ****************************************************************

    private String getManufacturer(BasketViewItem item) throws InconsistentStateException {
        final String id;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            id = artItem.getManufacturerId();
        } else {
            id = null;
        }
        return id;
    }

    private String getSeries(BasketViewItem item) throws InconsistentStateException {
        final String id;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            id = artItem.getSeriesId();
        } else {
            id = null;
        }
        return id;
    }

    private String getArticleNumber(BasketViewItem item) throws DatabaseException, DataProcessingException, InconsistentStateException {
        final String num;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            num = artItem.getArticleSpec(ArtSpecType.Default);
        } else {
            num = null;
        }
        return num;
    }

    /**
     * Article items use the view's article description mode. Other items use their label, such as
     * a subtotal row's "Subtotal: ". The text is turned into a collation key with the sort spec's
     * collator.
     */
    private CollationKey getDescription(BasketViewItem item) throws InconsistentStateException {
        assert item != null;

        CollationKey key = m_collKeys.get(item);
        if (key == null) {
            final LanguageList langList = m_sortSpec.getProject().getEffectiveLanguages();
            final String desc;
            if (item instanceof IArticleViewItem) {
                final BasketViewSortSpec sortSpec = m_sortSpec;
                final IArticleViewItem artItem = (IArticleViewItem) item;
                desc = artItem.getDescription(sortSpec.getBasketView().getArticleDescriptionMode(), langList)
                        .toPlainString();
            } else {
                desc = item.getLabel(langList).toPlainString();
            }
            key = m_sortSpec.getCollator().getCollationKey(desc);
            m_collKeys.put(item, key);
        }
        return key;
    }

    private Decimal64 getQuantity(BasketViewItem item) throws InconsistentStateException {
        final Decimal64 qty;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            qty = artItem.getQuantity();
        } else {
            qty = null;
        }
        return qty;
    }

    private Money getSinglePurchasePrice(BasketViewItem item) throws DatabaseException, DataProcessingException, InconsistentStateException {
        final Money price;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            price = artItem.getPurchasePrice();
        } else {
            price = null;
        }
        return price;
    }

    /**
     * The total is the unit purchase price multiplied by the quantity.
     */
    private Money getTotalPurchasePrice(BasketViewItem item) throws DatabaseException, DataProcessingException, InconsistentStateException {
        final Money price;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            final Money unitPrice = artItem.getPurchasePrice();
            price = unitPrice.multiply(artItem.getQuantity());
        } else {
            price = null;
        }
        return price;
    }

    private Money getSingleSalesPrice(BasketViewItem item) throws DatabaseException, DataProcessingException, InconsistentStateException {
        final Money price;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            price = artItem.getSalesPrice();
        } else {
            price = null;
        }
        return price;
    }

    /**
     * The total is the unit sales price multiplied by the quantity.
     */
    private Money getTotalSalesPrice(BasketViewItem item) throws DatabaseException, DataProcessingException, InconsistentStateException {
        final Money price;
        if (item instanceof IArticleViewItem) {
            final IArticleViewItem artItem = (IArticleViewItem) item;
            final Money unitPrice = artItem.getSalesPrice();
            price = unitPrice.multiply(artItem.getQuantity());
        } else {
            price = null;
        }
        return price;
    }

    /**
     * An empty field value is returned as null so that it sorts as missing.
     */
    private String getField(IBasketViewItem item, ColumnId columnId) throws ArgumentException, InconsistentStateException {
        final String value = item.getField(columnId, GET_FIELD_FLAGS);
        return value.isEmpty() ? null : value;
    }
}
