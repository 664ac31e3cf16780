/*
 * Carries one currency and exchange rate in XML form, and validates a list of them into a map
 * keyed by currency. Conversion rejects unusable rates and duplicate currencies. Each problem is
 * reported as an ArgumentException under the given parameter name.
 */
package egr.eai.impl.ws.basket;

import egr.eai.exceptions.ArgumentException;
import egr.epr.ieee754.Decimal64;
import egr.generic.Util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ExchangeRate")
public final class WSExchangeRate {

  @XmlAttribute(required = true)
  public String currency;

  @XmlAttribute(required = false)
  public BigDecimal rate;


  WSExchangeRate() {
    // Starts with an empty currency code so the field is not null before unmarshalling sets it.
    currency = "";
  }

  WSExchangeRate(Currency currency, Decimal64 rate) {
    this.currency = currency.getCurrencyCode();
    this.rate = BasketWebService.xsNilableDecimal(rate);
  }

  /**
   * A null or empty list yields an empty map. The first bad entry aborts the whole conversion, and
   * its IllegalArgumentException message is rethrown as an ArgumentException under paramName.
   */
  static Map<Currency, Decimal64> convert(List<WSExchangeRate> exchangeRateList, String paramName) throws ArgumentException {
    if (exchangeRateList ==  null || exchangeRateList.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<Currency, Decimal64> map = new HashMap<Currency, Decimal64>(exchangeRateList.size());
    try {
      for (WSExchangeRate item: exchangeRateList) {
        Currency currency = Util.gGetCurrencyInstance(item.currency);
        Decimal64 rate = Decimal64.valueOf(item.rate);
        switch (rate.fpClass()) {
          // The default case falls through to PositiveNormal, so any class not listed below is
          // accepted.
          default:
          case PositiveNormal:
            break;

          case PositiveSubnormal:
            throw new IllegalArgumentException("exchange rate must not be subnormal");

          case PositiveInfinity:
            throw new IllegalArgumentException("exchange rate must be finite");

          case PositiveZero:
            throw new IllegalArgumentException("exchange rate must not be zero");

          case NaN:
            throw new IllegalArgumentException("exchange rate must be specified");

          case NegativeNormal:
          case NegativeSubnormal:
            throw new IllegalArgumentException("exchange rate must not be negative");

          case NegativeZero:
            throw new IllegalArgumentException("exchange rate must not be zero");

          case NegativeInfinity:
            throw new IllegalArgumentException("exchange rate must be finite");
        }
        // put returns the previous rate for the currency, so a repeated currency is detected as it
        // is entered.
        if (map.put(currency, rate) != null) {
          throw new IllegalArgumentException("duplicate currency");
        }
      }
    }
    catch (IllegalArgumentException e) {
      throw new ArgumentException(paramName, e.getMessage());
    }
    return map;
  }
}
