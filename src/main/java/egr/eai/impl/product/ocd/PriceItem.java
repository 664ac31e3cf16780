/*
 * Holds one priced line of a product: a level, a variant condition, a text id and four money
 * amounts (gross sales, net sales, sales, purchase). The set methods turn an OCDPrice into a
 * Money. Absolute amounts are used as given. Percentages are applied to the base item or the
 * accumulated total item held by PriceData. The result is then negated for Discount items, scaled
 * by the condition's price factor, rounded, added to the total item and stored. Display text comes
 * from the product database by text id, or else from a translated default label chosen by level
 * and sign.
 */
package egr.eai.impl.product.ocd;

import egr.eai.product.IPriceItem;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Value;
import egr.eai.util.MsgStr;
import egr.eai.util.TranslationMap;
import egr.eai.util.Translator;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageTags;

import java.util.Iterator;
import java.util.List;

final class PriceItem implements Cloneable, IPriceItem
{
  /**
   * Starts at level Undefined with an empty text id, and all four amounts at Money.NULL, so the
   * addTo methods accumulate from that value.
   */
  PriceItem(final OCDProductDb prodDb)
  {
    assert prodDb != null;

    m_prodDb = prodDb;
    m_varCond = new VarCond();
    m_level = PriceLevel.Undefined;
    m_textId = "";
    m_grossSales = Money.NULL;
    m_netSales = Money.NULL;
    m_sales = Money.NULL;
    m_purchase = Money.NULL;
  }

  PriceItem(final OCDProductDb prodDb, final VarCond varCond,
      final PriceLevel level, final String textId)
  {
    assert prodDb != null;
    assert varCond != null;
    assert level != null;
    assert textId != null;

    m_prodDb = prodDb;
    m_varCond = varCond;
    m_level = level;
    m_textId = textId;
    m_grossSales = Money.NULL;
    m_netSales = Money.NULL;
    m_sales = Money.NULL;
    m_purchase = Money.NULL;
  }

  /**
   * Object.clone copies the fields, and the VarCond is then cloned so the copy has its own
   * condition object. The catch cannot run because the class implements Cloneable.
   */
  public PriceItem clone()
  {
    try {
      final PriceItem item = (PriceItem)super.clone();
      item.m_varCond = m_varCond.clone();
      return item;
    }
    catch( final CloneNotSupportedException ex ) {
      return null;
    }
  }

  /**
   * The database lines for the text id are joined with newlines. An empty id, or no text in that
   * language, falls back to the level's default label, and an Undefined level gives "".
   */
  public String getText(final String langTag)
  {
    if( !m_textId.isEmpty() ) {
      final String text = joinLines(m_prodDb.getPriceText(m_textId, langTag));
      if( !text.isEmpty() )
        return text;
    }

    final MsgStr defaultText = getDefaultText();
    return (defaultText != null) ? defaultText.toString() : "";
  }

  /**
   * Only languages with non-empty text enter the map. If none has any, the result is a
   * single-entry map holding the default label, or EMPTY for an Undefined level.
   */
  public TranslationMap getTexts(final LanguageTags langTags)
  {
    if( !m_textId.isEmpty() ) {
      final TranslationMap tmap = new TranslationMap();
      for( final LanguageTag tag : langTags ) {
        final String text = joinLines(m_prodDb.getPriceText(m_textId, tag.toString()));
        if( !text.isEmpty() ) {
          tmap.put(tag, text);
        }
      }
      if( !tmap.isEmpty() ) {
        return tmap;
      }
    }

    final MsgStr defaultText = getDefaultText();
    return (defaultText != null) ? TranslationMap.singletonMap(defaultText.toString()) : TranslationMap.EMPTY;
  }

  public Money getGrossSalesPrice()
  {
    return m_grossSales;
  }

  public Money getNetSalesPrice()
  {
    return m_netSales;
  }

  public Money getSalesPrice()
  {
    return m_sales;
  }

  public Money getPurchasePrice()
  {
    return m_purchase;
  }

  /*package*/ VarCond getVarCond()
  {
    return m_varCond;
  }

  /*package*/ PriceLevel getLevel()
  {
    return m_level;
  }

  /*package*/ String getTextId()
  {
    return m_textId;
  }

  /*package*/ Money getPrice(final PriceType type)
  {
    // Undefined, or any type not listed, yields Money.NULL.
    switch( type ) {
    case GrossSales:
      return m_grossSales;
    case NetSales:
      return m_netSales;
    case Sales:
      return m_sales;
    case Purchase:
      return m_purchase;
    }

    return Money.NULL;
  }

  /*package*/ void setGrossSales(final PriceData prices, final OCDPrice ocdPrice)
  {
    setPrice(PriceType.GrossSales, prices, ocdPrice);
  }

  /*package*/ void setNetSales(final PriceData prices, final OCDPrice ocdPrice)
  {
    setPrice(PriceType.NetSales, prices, ocdPrice);
  }

  /*package*/ void setSales(final PriceData prices, final OCDPrice ocdPrice)
  {
    setPrice(PriceType.Sales, prices, ocdPrice);
  }

  /*package*/ void setPurchase(final PriceData prices, final OCDPrice ocdPrice)
  {
    setPrice(PriceType.Purchase, prices, ocdPrice);
  }

  private void setPrice(final PriceType type, final PriceData prices, final OCDPrice ocdPrice)
  {
    // Only Money and Percentage values are handled; any other value type ends in an
    // AssertionError.
    final Value priceValue = ocdPrice.getValue();

    Money price;
    if( priceValue instanceof Money ) {
      price = (Money)priceValue;
    }
    else if( priceValue instanceof Percentage ) {
      final PriceItem base;
      // The base is chosen by the OCD price's own level. ExtraCharge uses the base price, and
      // Discount uses the accumulated total only under BasedOnAccumulatedPrice, otherwise the
      // base. Any other level has no base, so nothing is stored or added to the total. Example: a
      // base gross of 200 and a 10% discount give 20.
      switch( ocdPrice.getLevel() ) {
      case ExtraCharge:
        base = prices.getBasePrice();
        break;
      case Discount:
        if( ocdPrice.getCalcRule() == PriceCalcRule.BasedOnAccumulatedPrice ) {
          base = prices.getTotalPrice();
        }
        else {
          base = prices.getBasePrice();
        }
        break;
      default:
        base = null;
      }

      if( base == null ) {
        return;
      }

      price = base.getPrice(type).multiply((Percentage)priceValue);
    }
    else {
      throw new AssertionError();
    }

    // This checks the item's own level, not the OCD price's. With the example above, a Discount
    // item turns 20 into -20.
    if( m_level.equals(PriceLevel.Discount) ) {
      price = price.negate();
    }

    // A factor of exactly one is skipped; a factor of 2 would make -20 into -40.
    if( m_varCond.getPriceFactor().compareTo(Decimal64.ONE) != 0 ) {
      price = price.multiply(m_varCond.getPriceFactor());
    }

    // Rounding comes before the total is updated, so the total is the sum of rounded item amounts.
    price = price.round();

    prices.getTotalPrice().addToPrice(type, price);

    switch( type ) {
    case GrossSales:
      m_grossSales = price;
      break;
    case NetSales:
      m_netSales = price;
      break;
    case Sales:
      m_sales = price;
      break;
    case Purchase:
      m_purchase = price;
      break;
    }
  }

  /*package*/ void addToGrossSales(final Money money)
  {
    m_grossSales = m_grossSales.add(money);
  }

  /*package*/ void addToNetSales(final Money money)
  {
    m_netSales = m_netSales.add(money);
  }

  /*package*/ void addToSales(final Money money)
  {
    m_sales = m_sales.add(money);
  }

  /*package*/ void addToPurchase(final Money money)
  {
    m_purchase = m_purchase.add(money);
  }

  /*package*/ void addToPrice(final PriceType type, final Money money)
  {
    // PriceType.Undefined matches no case and adds nothing.
    switch( type ) {
    case GrossSales:
      addToGrossSales(money);
      break;
    case NetSales:
      addToNetSales(money);
      break;
    case Sales:
      addToSales(money);
      break;
    case Purchase:
      addToPurchase(money);
      break;
    }
  }

  /**
   * Returns null for Undefined. For an ExtraCharge, the sign of the stored amounts picks
   * "discharge" or "surcharge". A non-empty variant condition id fills the %1 slot.
   */
  private MsgStr getDefaultText()
  {
    final String varCond = m_varCond.getVarCondId();
    final boolean hasVarCond = !varCond.isEmpty();

    MsgStr msg = null;

    switch( m_level ) {
    case Undefined:
      break;

    case Base:
      msg = i18n("baseprice");
      break;

    case ExtraCharge:
      if( isNegative() ) {
        msg = hasVarCond ? i18n("discharge %1").arg(varCond) : i18n("discharge");
      }
      else {
        msg = hasVarCond ? i18n("surcharge %1").arg(varCond) : i18n("surcharge");
      }
      break;

    case Tax_1:
    case Tax_2:
      msg = hasVarCond ? i18n("tax %1").arg(varCond) : i18n("tax");
      break;

    case Discount:
      msg = hasVarCond ? i18n("discount %1").arg(varCond) : i18n("discount");
      break;
    }

    return msg;
  }

  /**
   * The sign of the first non-zero amount, checked in the order gross, net, purchase, decides the
   * result; sales is not consulted. If all three are zero the result is false. Example: gross 0
   * and net -5 give true.
   */
  private boolean isNegative()
  {
    if( m_grossSales.isNonZero() )
      return m_grossSales.isNegative();

    if( m_netSales.isNonZero() )
      return m_netSales.isNegative();

    if( m_purchase.isNonZero() )
      return m_purchase.isNegative();

    return false;
  }

  /**
   * ["a","b"] becomes "a\nb" with no trailing newline; an empty list gives "".
   */
  private static String joinLines(final List<String> lines)
  {
    if( lines.isEmpty() ) {
      return "";
    }

    final StringBuilder buf = new StringBuilder();

    final Iterator<String> iter = lines.iterator();
    buf.append(iter.next());
    while( iter.hasNext() ) {
      buf.append('\n');
      buf.append(iter.next());
    }

    return buf.toString();
  }

  private static MsgStr i18n(final String text)
  {
    return Translator.i18n(PriceItem.class, text);
  }

  private final OCDProductDb m_prodDb;
  private VarCond m_varCond;
  private final PriceLevel m_level;
  private final String m_textId;
  private Money m_grossSales;
  private Money m_netSales;
  private Money m_sales;
  private Money m_purchase;
}
