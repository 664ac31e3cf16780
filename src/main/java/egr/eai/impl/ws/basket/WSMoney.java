/*
 * Maps between the Money type and its XML form: a decimal value inherited from WSValue plus a
 * currency code attribute. Going out, null stays null, invalid money yields a WSMoney without
 * value or currency, and a currency is set only for non-null money. Coming in, the mix of missing
 * value and missing currency decides between Money.INVALID, Money.NULL, a real amount, or an
 * ArgumentException naming the parameter.
 */
package egr.eai.impl.ws.basket;

import static egr.generic.Strings.gEnsureNonNull;
import static egr.generic.Util.gGetCurrencyInstance;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;

import java.util.Currency;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Money")
public final class WSMoney extends WSValue
{
    private String m_currency = "";

    @XmlAttribute(required = true)
    public String getCurrency()
    {
        return m_currency;
    }

    public void setCurrency(String value)
    {
        m_currency = gEnsureNonNull(value);
    }

    static WSMoney convert(Money mon)
    {
        if (mon == null)
            return null;

        WSMoney wmon = new WSMoney();

        if (mon.isValid())
        {
            wmon.setValue(BasketWebService.xsDecimal(mon.getValue()));

            if (!mon.isNull())
                wmon.setCurrency(mon.getCurrency().getCurrencyCode());
        }

        return wmon;
    }

    static Money convert(String name, WSMoney wmon) throws ArgumentException
    {
        if (wmon == null)
            return Money.INVALID;

        Decimal64 value = Decimal64.valueOf(wmon.getValue());
        String currency = wmon.getCurrency();

        // No value and no currency gives INVALID; no value with a currency falls through to the
        // exception at the end.
        if (value.isNaN())
        {
            if (currency.isEmpty())
                return Money.INVALID;
        }
        else if (currency.isEmpty())
        {
            // A zero amount without a currency gives NULL; a nonzero amount without one is
            // rejected below. For example, 5 with an empty currency throws.
            if (value.isZero())
                return Money.NULL;
        }
        else
        {
            try
            {
                Currency curr = gGetCurrencyInstance(currency);
                Money mon = new Money(value, curr);

                // Money built with a recognized currency can still be invalid, and that case also
                // ends in the exception below.
                if (mon.isValid())
                    return mon;
            }
            catch (IllegalArgumentException e)
            {
                throw new ArgumentException(name, e, "invalid currency code");
            }
        }

        throw new ArgumentException(name, "invalid monetary value");
    }
}
