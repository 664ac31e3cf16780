/*
 * Price result for an article: sales and purchase amounts with their currencies, plus a list of
 * components. The constructor checks each amount against its currency, including every component's
 * sales and purchase price, and keeps the components as an immutable list.
 */
package egr.eai.ofml.oi;

import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.Currency;
import java.util.List;

public class ArticlePrice {
  public ArticlePrice(Currency salesCurrency, Currency purchaseCurrency,
      Decimal64 salesPrice, Decimal64 purchasePrice, List<PriceComponent> components)
  {
    if (salesPrice == null)
      throw new NullArgumentException("salesPrice");
    if (purchasePrice == null)
      throw new NullArgumentException("purchasePrice");
    // Either currency may be null, but the two amounts and the list may not.
    if (components == null)
      throw new NullArgumentException("components");
    
    checkPrice(salesCurrency, salesPrice, "salesPrice");
    checkPrice(purchaseCurrency, purchasePrice, "purchasePrice");
    
    // Each component price must fit the top-level currency of its side; for example, a non-zero
    // component sales price needs a non-null sales currency.
    for (PriceComponent c: components) {
      checkPrice(salesCurrency, c.getSalesPrice(), "components[].salesPrice");
      checkPrice(purchaseCurrency, c.getPurchasePrice(), "components[].purchasePrice");
    }
    
    m_salesCy = salesCurrency;
    m_purchaseCy = purchaseCurrency;
    m_salesPrice = salesPrice;
    m_purchasePrice = purchasePrice;
    m_components = Immutable.copy(components);
  }
  
  public Currency getSalesCurrency() { return m_salesCy; }
  
  public Currency getPurchaseCurrency() { return m_purchaseCy; }
  
  /**
   * Returns the sales price.
   */
  public Decimal64 getSalesPrice() { return m_salesPrice; }
  
  /**
   * Returns the purchase price.
   */
  public Decimal64 getPurchasePrice() { return m_purchasePrice; }
  
  public List<PriceComponent> getPriceComponents() { return Immutable.wrap(m_components); }
  
  /**
   * A finite price needs a currency unless it is zero. NaN requires a null currency, and
   * infinities always throw. For example, (null, 0) passes, while (EUR, NaN) and (null, 5) both
   * throw.
   */
  private static void checkPrice(Currency cy, Decimal64 price, String argName) {
    if (price.isFinite()) {
      if (cy == null && !price.isZero())
        throw new IllegalArgumentException(argName + ": non-zero price requires valid currency");
    } else if (price.isNaN()) {
      if (cy != null)
        throw new IllegalArgumentException(argName + ": invalid price with non-null currency");
    } else
      throw new IllegalArgumentException(argName + ": " + price);
  }
  
  private final Currency m_salesCy, m_purchaseCy;
  private final Decimal64 m_salesPrice, m_purchasePrice;
  private final ImmutableList<PriceComponent> m_components;
}
