/*
 * Provides bit flags for group calculations. Each constant carries a single-bit value and a
 * one-element Flags set. amountPerUnitFlag picks the header or the item amount-per-unit flag from
 * a boolean.
 */
package egr.eai.basket.pricing;

import egr.generic.Flag;
import egr.generic.Flags;

public enum GroupCalculationFlag implements Flag<GroupCalculationFlag> {
  SumUpComposite,
  ItemCondAmountPerUnit,
  HeaderCondAmountPerUnit,
  ExcludeInactiveItems,
  IncludeInactiveItems,
  GroupPseudoArticleParts,
  GroupSubArticles,
  UseSetArticleQuantity,
  PreferMainArticleCondDescription;

  // STATIC MEMBERS
  public static final Flags<GroupCalculationFlag> AMOUNT_PER_UNIT = new Flags<>(ItemCondAmountPerUnit, HeaderCondAmountPerUnit);

  // DATA MEMBERS
  private final int m_value;
  private final Flags<GroupCalculationFlag> m_flags;

  // CTOR
  GroupCalculationFlag() {
    // The value follows declaration order: SumUpComposite is 1, ItemCondAmountPerUnit is 2 and
    // PreferMainArticleCondDescription is 1 << 8 = 256. Reordering the constants changes every
    // value.
    m_value = 1 << ordinal();
    m_flags = new Flags<>(this);
  }

  // INTERFACE METHODS
  @Override
  public int value() { return m_value; }

  @Override
  public Flags<GroupCalculationFlag> flags() { return m_flags; }

  // STATIC FACADE
  public static GroupCalculationFlag amountPerUnitFlag(final boolean hdrCond) {
    return hdrCond ? HeaderCondAmountPerUnit : ItemCondAmountPerUnit;
  }
}
