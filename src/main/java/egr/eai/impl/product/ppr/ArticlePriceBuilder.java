/*
 * Turns a base ArticlePrice into an adjusted one. The constructor copies the base sub-components
 * and appends the base total as the last list entry. apply changes prices and currencies from one
 * PriceData, and toArticlePrice splits the last entry off again as the total. Fixed-price data
 * overwrites the total and drops the sub-components, while formula data scales each entry and
 * rebuilds the total as their sum.
 */
package egr.eai.impl.product.ppr;

import egr.eai.fw.ILogger;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.oi.PriceComponent;
import egr.eai.product.ppr.InvalidArticlePriceDataException;
import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.eai.product.ppr.OfmlPPrInvalidDataException;
import egr.eai.util.Logger;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.db.GDbRecord;

import java.util.ArrayList;
import java.util.Currency;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * Utility class that composes the adjusted article pricing data.
 **/
final class ArticlePriceBuilder {
  // Instance variables //
  private final OFMLPriceProfile m_profile;
  private final PriceConfig m_config;
  /**
   * Replaced by apply when an adjustment carries its own currency; null means the side has no
   * currency, so its prices must stay zero.
   */
  private Currency m_salesCy;
  private Currency m_purchaseCy;
  /**
   * Invariant: the last entry is the total price and every entry before it is a sub-component, so
   * the list is never empty.
   */
  private final ArrayList<PriceComponent> m_components;
  
  /**
   * CTOR
   **/
  ArticlePriceBuilder(PriceConfig config, ArticlePrice base)
      throws InvalidArticlePriceDataException {
    m_profile = config.getProfile();
    m_config = config;
    
    // Extract initial state
    m_salesCy = base.getSalesCurrency();
    m_purchaseCy = base.getPurchaseCurrency();
    final List<PriceComponent> components = base.getPriceComponents();
    m_components = new ArrayList<>(components.size() + 1);
    m_components.addAll(components);
    // The base total is stored as a component with an empty description list, so the checks and
    // formulas below treat it like any other entry.
    final Decimal64 salesPrice = base.getSalesPrice();
    final Decimal64 purchasePrice = base.getPurchasePrice();
    m_components.add(
      new PriceComponent(Immutable.emptyList(), salesPrice, purchasePrice));
    
    // Trivial sanity checks
    for (final PriceComponent component: m_components) {
      // A non-finite price, or a non-zero price on a side whose currency is null, rejects the
      // whole base price.
      checkPrice(true, m_salesCy, component.getSalesPrice());
      checkPrice(false, m_purchaseCy, component.getPurchasePrice());
    }
  }
  
  /**
   * @return The adjusted article price.
   **/
  ArticlePrice toArticlePrice() {
    final int size = m_components.size();
    final PriceComponent total = m_components.get(size - 1);
    final Decimal64 salesPrice = total.getSalesPrice();
    final Decimal64 purchasePrice = total.getPurchasePrice();
    final List<PriceComponent> subComponents = m_components.subList(0, size - 1);
    
    // Safety net checks
    try {
      checkPrice(true, m_salesCy, salesPrice);
      checkPrice(false, m_purchaseCy, purchasePrice);
    } catch (final InvalidArticlePriceDataException e) {
      // The base values were already checked, so a failure here means an adjustment produced an
      // invalid total; this method declares no checked exception.
      throw new AssertionError(e);
    }
    
    return new ArticlePrice(
      m_salesCy, m_purchaseCy, salesPrice, purchasePrice, subComponents);
  }
  
  /**
   * Apply modifications from a profile record.
   * @param data Contains the formula and fixed price modifications. Has been
   *     constructed in {@link PriceConfig#selectAdjustment()}.
   **/
  void apply(final PriceData data) throws OfmlPPrDatabaseException {
    final SinglePriceData purchase = data.purchase;
    final SinglePriceData sale = data.sale;
    
    // Fixed price and formula adjustments cannot be mixed, except if a
    // price is not specified at all.
    if (purchase.isSpecified() && sale.isSpecified()
        && purchase.isFixedPrice() != sale.isFixedPrice()) {
      // For example a fixed purchase price with a formula sales price is rejected, but a fixed
      // purchase price with no sales data is accepted.
      throw new OfmlPPrInvalidDataException(composeMessage(
        "cannot mix fixed price and formula determined for key '%s'",
        m_config.formatKey()));
    }
    // After the check above, this branch runs only when every specified side is fixed; an
    // unspecified side is left unchanged by setPrice.
    if (purchase.isFixedPrice() || sale.isFixedPrice()) {
      applyFixedPriceAdjustment(data);
    } else {
      applyRelativePriceAdjustment(data);
    }
  }
  
  // Private operations //
  // No preconditions.
  
  private ILogger log() {
    return Logger.get(m_profile.getApp(), LOG_FACILITY.get());
  }
  
  /**
   * Overwrites the total and keeps it as the only entry, so the resulting ArticlePrice has no
   * sub-components.
   */
  private void applyFixedPriceAdjustment(final PriceData data) {
    final int size = m_components.size();
    PriceComponent total = m_components.get(size - 1);
    total = setPrice(total, data.purchase, false);
    total = setPrice(total, data.sale, true);
    m_components.clear();
    m_components.add(total);
  }
  
  private void applyRelativePriceAdjustment(final PriceData data)
      throws OfmlPPrDatabaseException {
    final int size = m_components.size();
    final PriceComponent total = m_components.get(size - 1);
    
    // A side without currency gets no formula, so its prices, which the checks keep at zero, stay
    // as they are; getFormula also yields null for an empty index.
    final Formula purchaseFormula = (
        (m_purchaseCy != null)
        ? getFormula(data.purchase)
        : null);
    final Formula saleFormula = (
        (m_salesCy != null)
        ? getFormula(data.sale)
        : null);
    
    // Apply formulas to all components
    final int endIdx = (size > 1) ? size - 1 : size;
    // With sub-components the loop scales only them and the total is rebuilt as their sum; with
    // the total as the only entry, endIdx equals size and the loop scales the total itself. For
    // example, sub-components 10 and 20 with factor 2 give 20 and 40, so the total becomes 60 if
    // rounding keeps those values, whatever the old total was.
    Decimal64 purchaseSum = Decimal64.ZERO;
    Decimal64 saleSum = Decimal64.ZERO;
    for (int i = 0; i < endIdx; i++) {
      final PriceComponent component = m_components.get(i);
      Decimal64 purchasePrice = component.getPurchasePrice();
      Decimal64 salesPrice = component.getSalesPrice();
      if (purchaseFormula != null) {
        purchasePrice = purchaseFormula.apply(purchasePrice);
        purchaseSum = purchaseSum.add(purchasePrice);
      }
      if (saleFormula != null) {
        salesPrice = saleFormula.apply(salesPrice);
        saleSum = saleSum.add(salesPrice);
      }
      m_components.set(
        i,
        new PriceComponent(
          component.getDescriptionList(), salesPrice, purchasePrice));
    }
    
    // Apply formulas to total
    if (endIdx != m_components.size()) {
      // A side without formula keeps the old total; the sums hold only scaled sub-component
      // prices.
      final Decimal64 purchasePrice = (
          (purchaseFormula != null)
          ? purchaseSum
          : total.getPurchasePrice());
      final Decimal64 salesPrice = (
          (saleFormula != null)
          ? saleSum
          : total.getSalesPrice());
      m_components.set(
        endIdx,
        new PriceComponent(total.getDescriptionList(), salesPrice, purchasePrice));
    }
    
    // Update currencies if applicable
    if (purchaseFormula != null && data.purchase.currency != null) {
      // A currency from the data is taken only when a formula was applied, so a side that started
      // without currency keeps none.
      m_purchaseCy = data.purchase.currency;
    }
    if (saleFormula != null && data.sale.currency != null) {
      m_salesCy = data.sale.currency;
    }
  }
  
  /**
   * Generate a modified copy of 'total' with a fixed price set instead
   * of a formula adjustment.
   **/
  private PriceComponent setPrice(
      final PriceComponent total, final SinglePriceData fixed, final boolean sale) {
    if (!fixed.isSpecified()) {
      return total;
    }
    // Holds because apply rejects specified sides that mix fixed and formula data.
    assert fixed.isFixedPrice();
    
    final Decimal64 setPrice = fixed.value;
    final Currency setCurrency = fixed.currency;
    
    // Handle implicits
    if (setCurrency == null
        && (sale
            ? m_salesCy
            : m_purchaseCy)
           == null) {
      // A zero price on a side without any currency is ignored silently; a non-zero one is logged
      // and also ignored.
      if (!setPrice.isZero()) {
        warning(
          "cannot set non-zero %s price without currency", (sale
                                                            ? "sales"
                                                            : "purchase"));
      }
      return total;
    }
    
    // Set new values
    Decimal64 salesPrice = total.getSalesPrice();
    Decimal64 purchasePrice = total.getPurchasePrice();
    // A given currency replaces the builder's currency for that side, which later checks and
    // toArticlePrice use.
    if (sale) {
      salesPrice = setPrice;
      if (setCurrency != null) {
        m_salesCy = setCurrency;
      }
    } else {
      purchasePrice = setPrice;
      if (setCurrency != null) {
        m_purchaseCy = setCurrency;
      }
    }
    return new PriceComponent(total.getDescriptionList(), salesPrice, purchasePrice);
  }
  
  /**
   * Unpack and construct a new formula interpreter for the index given by
   * the specified price data, if any.
   * @return The formula interpreter or {@code null} if the index is empty.
   **/
  private Formula getFormula(final SinglePriceData data)
      throws OfmlPPrDatabaseException {
    final String formulaIdx = data.index;
    // An empty index means this side has no formula, and the caller leaves its prices unchanged.
    if (formulaIdx.isEmpty()) {
      return null;
    }
    final FormulaTable table = m_profile.getFormulaTable();
    // Throws if the index is missing from the formula table or occurs more than once.
    final GDbRecord record = table.lookupRecord(formulaIdx);
    return table.extractRecord(record);
  }
  
  /** Sanity check currency and value. */
  private void checkPrice(final boolean sale, final Currency cy,
                          final Decimal64 price)
      throws InvalidArticlePriceDataException {
    if (!price.isFinite()) {
      throw new InvalidArticlePriceDataException(composeMessage(
        "%s price has non-finite value (%s)", (sale
                                               ? "sales"
                                               : "purchase"), price));
    }
    if (cy == null && !price.isZero()) {
      throw new InvalidArticlePriceDataException(composeMessage(
        "%s price without currency has non-zero value", (sale
                                                         ? "sales"
                                                         : "purchase")));
    }
  }
  
  private void warning(final String format, final Object... args) {
    log().warn(composeMessage(format, args));
  }
  
  private String composeMessage(final String format, final Object... args) {
    final PriceConfig config = m_config;
    String message = format;
    if (args != null
        && 0 != args.length) {
      try {
        // If the arguments do not fit the format, the raw format string is kept and the error is
        // only logged at debug level.
        message = String.format(Locale.ROOT, message, args);
      } catch (final IllegalFormatException e) {
        log().debug(e);
      }
    }
    return String.format(
      Locale.ROOT,
      "OFML price profile, article '%s/%s/%s': %s", config.getManufacturer(),
      config.getSeries(), config.getArticle(), message);
  }
}
