/*
 * Holds one immutable price entry: variant condition, type, level, calculation rule, text ID,
 * value and an optional validity window. It also supplies two comparators for ordering lists of
 * entries. A value that is a Money counts as absolute; any other Value is relative and yields
 * Money.NULL from getAbsValue and a null currency. SORT_BY_DATE puts entries without a start date
 * ahead of dated ones. SORT_BY_CURRENCY_AND_DATE first groups by currency code, with null currency
 * first, then applies the same date order. The static helpers map enum constants to short codes,
 * and any other constant gives "?".
 */
package egr.eai.impl.product.ocd;

import egr.eai.types.Money;
import egr.eai.types.Value;
import egr.generic.DateTime;

import java.util.Comparator;
import java.util.Currency;

/**
 * Price quote component.
 */
final class OCDPrice {
    /** Sorts prices by validity start date (prices without start date first). */
    static final Comparator<OCDPrice> SORT_BY_DATE =
            new Comparator<OCDPrice>() {
                // An undated entry sorts before a dated one: lhs undated and rhs dated takes the
                // fromR branch and returns -1. Two undated entries compare equal, so a stable sort
                // such as Collections.sort keeps their input order.
                public int compare(final OCDPrice lhs, final OCDPrice rhs) {
                    final DateTime fromL = lhs.getValidFrom();
                    final DateTime fromR = rhs.getValidFrom();
                    if (fromL != null && fromR != null) {
                        return fromL.compareTo(fromR);
                    } else if (fromR != null) {
                        return -1;
                    } else if (fromL != null) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            };

    /** Sort prices by currency and then by validity start date (prices without start date first). */
    static final Comparator<OCDPrice> SORT_BY_CURRENCY_AND_DATE =
            new Comparator<OCDPrice>() {
                public int compare(final OCDPrice lhs, final OCDPrice rhs) {
                    final Currency currencyL = lhs.getCurrency();
                    final Currency currencyR = rhs.getCurrency();
                    // Reference comparison is enough because java.util.Currency keeps one instance
                    // per currency code. Two nulls also fall through to the date comparison.
                    if (currencyL != currencyR) {
                        if (currencyL == null)
                            return -1;
                        if (currencyR == null)
                            return +1;
                        // Null currency sorts first; otherwise codes compare alphabetically, e.g.
                        // "CHF" before "EUR".
                        return currencyL.getCurrencyCode().compareTo(currencyR.getCurrencyCode());
                    }

                    // Within one currency, the order is the same undated-first date order as
                    // SORT_BY_DATE.
                    final DateTime fromL = lhs.getValidFrom();
                    final DateTime fromR = rhs.getValidFrom();
                    if (fromL != null && fromR != null) {
                        return fromL.compareTo(fromR);
                    } else if (fromR != null) {
                        return -1;
                    } else if (fromL != null) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            };

    private final String m_varCond;
    private final PriceType m_type;
    private final PriceLevel m_level;
    private final PriceCalcRule m_rule;
    private final String m_textId;
    private final Value m_value;
    private final DateTime m_validFrom;
    private final DateTime m_validTo;

    /**
     * The asserts only fire when assertions are enabled. validFrom and validTo are not checked and
     * may be null, which the comparators treat as having no start date.
     */
    OCDPrice(final String varCond,
             final PriceType ptype,
             final PriceLevel plevel,
             final PriceCalcRule prule,
             final String textId,
             final Value value,
             final DateTime validFrom,
             final DateTime validTo)
    {
        assert varCond != null;
        assert ptype != null;
        assert plevel != null;
        assert prule != null;
        assert textId != null;
        assert value != null;

        m_varCond = varCond;
        m_type = ptype;
        m_level = plevel;
        m_rule = prule;
        m_textId = textId;
        m_value = value;
        m_validFrom = validFrom;
        m_validTo = validTo;
    }

    /** Get price type. */
    PriceType getType() {
        return m_type;
    }

    /** Get price level. */
    PriceLevel getLevel() {
        return m_level;
    }

    /** Get price calculation rule. */
    PriceCalcRule getCalcRule() {
        return m_rule;
    }

    /** Get ID for price text. */
    String getTextId() {
        return m_textId;
    }

    /** Get price value. */
    Value getValue() {
        return m_value;
    }

    /** Get price value if it is absolute. */
    Money getAbsValue() {
        // A relative price gives Money.NULL instead of null.
        return (m_value instanceof Money ? (Money)m_value : Money.NULL);
    }

    /** Is absolute price? */
    boolean isAbsolute() {
        return m_value instanceof Money;
    }

    /** Get price currency or null for relative prices. */
    Currency getCurrency() {
        if (m_value instanceof Money) {
            final Currency c = ((Money)m_value).getCurrency();
            // A Money whose currency is UNKNOWN_CURRENCY reports null, like a relative price, so
            // both group together at the front in SORT_BY_CURRENCY_AND_DATE.
            if (c != Money.UNKNOWN_CURRENCY) {
                return c;
            }
        }
        return null;
    }

    /** Get time from which this price is valid. */
    DateTime getValidFrom() {
        return m_validFrom;
    }

    /** Get time until which this price is valid. */
    DateTime getValidTo() {
        return m_validTo;
    }

    /** Short string for type. */
    static String typeToString(final PriceType t) {
        // A switch on a null enum throws NullPointerException, so each of the three helpers needs
        // a non-null argument.
        switch (t) {
        case GrossSales:    return "GS";
        case NetSales:      return "NS";
        case Sales:         return "S";
        case Purchase:      return "P";
        default:            return "?";
        }
    }

    /** Short string for level. */
    static String levelToString(final PriceLevel l) {
        switch (l) {
        case Base:          return "B";
        case ExtraCharge:   return "X";
        case Tax_1:         return "TX1";
        case Tax_2:         return "TX2";
        case Discount:      return "D";
        default:            return "?";
        }
    }

    /** Short string for rule. */
    static String calcRuleToString(final PriceCalcRule r) {
        switch (r) {
        case None:                  return "-";
        case BasedOnBasePrice:      return "B";
        case BasedOnAccumulatedPrice: return "A";
        case TaxIncluded:           return "T";
        default:                    return "?";
        }
    }
}
