/*
 * Models the unit of a tax rate: either the shared PERCENT singleton or a currency per quantity
 * unit. create parses the text form, either "%" or CUR/QTY, toString writes it back, and parser()
 * wraps create in a lazily built AttributeParser.
 */
package egr.eai.basket.tax;

import egr.eai.types.UnitOfMeasure;
import egr.eai.util.xml.AttributeParser;
import egr.generic.Util;

import java.util.Currency;
import java.util.Objects;

public final class TaxRateUnit {


    public static final TaxRateUnit PERCENT;

    private final Currency m_currency;
    private final UnitOfMeasure m_qtyUnit;


    static {
        // PERCENT is the only instance made with both fields null; isPercent tests identity
        // against it.
        PERCENT = new TaxRateUnit();
    }


    private TaxRateUnit() {
        super();
        m_currency = null;
        m_qtyUnit = null;
    }

    public TaxRateUnit(Currency currency, UnitOfMeasure qtyUnit) {
        super();
        // These checks run only when assertions are enabled, so callers must pass non-null values
        // themselves.
        assert currency != null;
        assert qtyUnit != null;
        m_currency = currency;
        m_qtyUnit = qtyUnit;
    }


    /**
     *
     * @return If the return value is "%", the rate unit represents a percent rate. Otherwise,
     * the pattern of the result is <i>CUR/QTY</i> where <i>CUR</i> is a three letter ISO 4217 currency identifier
     * and <i>QTY</i> is a valid unit of measure string. For details see: {@link egr.eai.types.UnitOfMeasure}
     */
    @Override
    public String toString() {
        if (isPercent()) {
            return "%";
        }
        else {
            return m_currency.getCurrencyCode() + '/' + m_qtyUnit.toString();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TaxRateUnit)) {
            return false;
        }
        TaxRateUnit unit = (TaxRateUnit) other;
        // Both fields are compared by reference, so equality relies on the lookups returning the
        // same instance for equal codes; PERCENT matches only itself.
        return m_currency == unit.m_currency && m_qtyUnit == unit.m_qtyUnit;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode turns PERCENT's null fields into 0, giving (335 + 0) * 67 + 0 = 22445.
        return (335 + Objects.hashCode(m_currency)) * 67 + Objects.hashCode(m_qtyUnit);
    }


    /* Accessors beyond this point */

    public boolean isPercent()
    {
        return this == PERCENT;
    }

    public Currency getCurrency()
    {
        return m_currency;
    }

    public UnitOfMeasure getQuantityUnit()
    {
        return m_qtyUnit;
    }


    public static TaxRateUnit create(String str)
        throws IllegalArgumentException
    {
        // A string shorter than six characters is accepted only if it is exactly "%"; anything
        // else of that length falls through to the exception.
        if (str.length() < 6) {
            if (str.equals("%")) {
                return PERCENT;
            }
        }
        else if (str.charAt(3) == '/') { // '/' is required
            final Currency currency = Util.gGetCurrencyInstance(str.substring(0, 3));
            final UnitOfMeasure u = UnitOfMeasure.getInstance(str.substring(4));
            return new TaxRateUnit(currency, u);
        }
        throw new IllegalArgumentException();
    }


    private volatile static AttributeParser<TaxRateUnit> s_parser;

    public static AttributeParser<TaxRateUnit> parser() {
        AttributeParser<TaxRateUnit> result = s_parser;
        // Concurrent first calls may each build a parser, and the last write wins; each parser
        // only delegates to create, so they all behave the same.
        if (result == null) {
            result = new AttributeParser<TaxRateUnit>() {
                @Override
                public TaxRateUnit parse(String str) throws IllegalArgumentException {
                    return TaxRateUnit.create(str);
                }
            };
            s_parser = result;
        }
        return result;
    }
}
