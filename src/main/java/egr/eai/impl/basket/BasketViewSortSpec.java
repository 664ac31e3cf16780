package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasicBasketViewSortSpec;
import egr.eai.basket.ColumnId;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.PositionNumber;
import egr.eai.basket.SortGroup;
import egr.eai.basket.SortGroupSelector;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.currency.ICurrencyConverter;
import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.basket.currency.BasketCurrencyConverter;
import egr.eai.project.IProject;
import egr.eai.types.CollatorDecomposition;
import egr.eai.types.CollatorStrength;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Provides the implementation of the sort order specification
 * for single views within a basket.
 */
final class BasketViewSortSpec extends BasicBasketViewSortSpec
{
  /**
   * Receives the sort-order change notifications from the setters.
   */
  private final SortedDisplayMode m_displModeImpl;

  private final Basket m_basket;
  private final BasketView m_view;
  private final IProject m_project;
  private final ICurrencyConverter m_cyCvt;

  private ImmutableList<SortGroup> m_sortGroups = Immutable.emptyList();

  private CollatorStrength m_collStrength = CollatorStrength.Secondary;
  private CollatorDecomposition m_collDecomp = CollatorDecomposition.Canonical;
  private Pair<Locale,Collator> m_cachedCollator;

  //===========================================================================

  /**
   * Constructor.
   */
  BasketViewSortSpec(SortedDisplayMode displMode,
                            IBasketViewSortSpec sortSpec)
  {
    BasketView view = displMode.getView();
    Basket basket = view.getBasket();
    IProject project = basket.getProject();
    BasketCurrencyConverter cyCvt = basket.getCurrencyConverter();

    m_displModeImpl = displMode;
    m_basket = basket;
    m_view = view;
    m_project = project;
    m_cyCvt = cyCvt;

    // These fields are assigned directly rather than through the checked setters, so building a
    // spec never notifies the display mode.
    m_sortGroups = Immutable.copy(sortSpec.getSortGroups());
    m_collStrength = sortSpec.getCollatorStrength();
    m_collDecomp = sortSpec.getCollatorDecomposition();
  }

  //===========================================================================
  // IBasketViewSortSpec implementation
  //===========================================================================

  /**
   * Returns the sort group configuration for this view.
   *
   * @return The sort groups of this view.
   */
  @Override public List<SortGroup> getSortGroups()
  {
    return m_sortGroups;
  }

  //===========================================================================

  /**
   * This overridden method contains additional checks on sort groups.
   *
   * @param sortGroups List of sort groups to be validated.
   *
   * @throws ArgumentException
   *         If a sort group is not valid, for example references an
   *         unknown basket column.
   */
  @Override public CheckedSortGroups checkSortGroups(List<SortGroup> sortGroups) throws ArgumentException
  {
    // The base class checks run first. After that, every column a group refers to must exist in
    // the basket. The first unknown column aborts the check.
    CheckedSortGroups checked = super.checkSortGroups(sortGroups);

    Set<ColumnId> columns = m_view.getBasket().getColumnIds();

    Set<ColumnId> referenced = getReferencedColumnIds(checked);

    for (ColumnId col : referenced)
    {
      if (!columns.contains(col))
        throw new ArgumentException("sortGroups",
          "unknown column %s", col);
    }
    return checked;
  }

  //===========================================================================

  /**
   * Returns the collator strength for this sort specification.
   *
   * @return The collator strength.
   */
  @Override public CollatorStrength getCollatorStrength()
  {
    return m_collStrength;
  }

  //===========================================================================

  /**
   * Returns the collator decomposition for this sort specification.
   *
   * @return The collator decomposition.
   */
  @Override public CollatorDecomposition getCollatorDecomposition()
  {
    return m_collDecomp;
  }

  //===========================================================================
  // Overridden setters
  //===========================================================================

  /**
   * Sets the sort groups for this view.
   * If they differ from the current ones, the sort order is changed.
   *
   * @param sortGroups Groups of the sort order of the view.
   */
  @Override protected void setSortGroupsChecked(ImmutableList<SortGroup> sortGroups)
  {
    // Listeners are notified only on a real change, so setting equal groups again does not re-sort
    // the view.
    if (!m_sortGroups.equals(sortGroups))
    {
      m_sortGroups = sortGroups;
      m_displModeImpl.notifySortOrderChanged();
    }
  }

  //===========================================================================

  /**
   * Sets the collator strength of this sort specification.
   * If it differs from the current one, the sort order is changed.
   *
   * @param collStrength New collator strength.
   */
  @Override protected void setCollatorStrengthChecked(CollatorStrength collStrength)
  {
    // Enum constants, so an identity comparison decides whether the order changed.
    if (m_collStrength != collStrength)
    {
      m_collStrength = collStrength;
      m_cachedCollator = null;
      m_displModeImpl.notifySortOrderChanged();
    }
  }

  //===========================================================================

  /**
   * Sets the collator decomposition of this sort specification.
   * If it differs from the current one, the sort order is changed.
   *
   * @param collDecomp New collator decomposition.
   */
  @Override protected void setCollatorDecompositionChecked(CollatorDecomposition collDecomp)
  {
    if (m_collDecomp != collDecomp)
    {
      m_collDecomp = collDecomp;
      m_cachedCollator = null;
      m_displModeImpl.notifySortOrderChanged();
    }
  }

  //===========================================================================
  // Other / helpers
  //===========================================================================

  /**
   * Returns the first sort group matching the given view item, or the
   * default group if none matches.
   */
  SortGroup getSortGroup(IBasketViewItem item)
  {
    // Groups are tried in list order and the first match wins. A group without selectors matches
    // every item, so any groups after it are never chosen here.
    for (SortGroup sg : getSortGroups())
    {
      if (selectorMatches(sg, item))
        return sg;
    }
    return SortGroup.DEFAULT_GROUP;
  }

  //===========================================================================

  /**
   * Returns the basket view in which this sort specification is used.
   */
  IBasketView getBasketView()
  {
    return m_view;
  }

  //===========================================================================

  /**
   * Returns the project in which this sort specification is used.
   */
  IProject getProject()
  {
    return m_project;
  }

  //===========================================================================

  /**
   * Returns the currency converter of the basket.
   */
  ICurrencyConverter getCurrencyConverter()
  {
    return m_cyCvt;
  }

  //===========================================================================

  /**
   * Returns the collator to be used for comparing the sort keys.
   */
  Collator getCollator()
  {
    Locale locale = m_project.getSession().getLocale().getJavaLocale();
    Pair<Locale,Collator> cached = m_cachedCollator;
    // The collator is rebuilt when nothing is cached yet or the session locale has changed since
    // it was built. Strength and decomposition are applied only when it is built.
    if (cached == null || !cached.getFirst().equals(locale))
    {
      Collator coll = Collator.getInstance(locale);
      coll.setDecomposition(m_collDecomp.getValue());
      coll.setStrength(m_collStrength.getValue());
      // The locale is kept alongside the collator so that the next call can detect a locale
      // change.
      cached = new Pair<Locale,Collator>(locale, coll);
      m_cachedCollator = cached;
    }
    return cached.getSecond();
  }

  //===========================================================================

  /**
   * Returns the comparator to sort basket items rows.
   */
  Comparator<BasketViewItem> getComparator()
  {
    // A new comparator is created on every call. It reads its groups and collator from this spec.
    return new SortedViewItemComparator(this);
  }

  /**
   * Returns the smallest position number of the basket items referenced
   * by a view item.
   */
  PositionNumber getBasketItemPositionNumber(BasketViewItem vi) throws InconsistentStateException
  {
    try
    {
      // Starts at the largest possible position, so any real position replaces it. A view item
      // with no basket item ids yields BIG_POS_NR.
      PositionNumber idxFound = BIG_POS_NR;

      for (BItemId bii : vi.getBasketItemIds())
      {
        // problem: bii is not necessary a valid item id
        PositionNumber pos = m_basket.getItem(bii).getPositionNumber();
        // Only a strictly smaller position replaces the current one, so the first of several equal
        // positions is kept.
        if (idxFound.compareTo(pos) > 0)
          idxFound = pos;
      }
      return idxFound;
    }
    catch (UnknownItemIdException exc)
    {
      // A view item that refers to a basket item no longer in the basket is reported as
      // inconsistent view state, not as a bad argument.
      throw new InconsistentStateException(exc, "referenced basket item not found");
    }
  }

  //===========================================================================
  // Private helpers
  //===========================================================================

  /**
   * Checks whether any selector of a sort group matches an item of a view.
   * A sort group without selectors matches every item.
   *
   * @param sortGroup The sort group with all selectors.
   * @param view The view item that is added to the table and might match.
   *
   * @return true if sortGroup matches the entry in the view,
   *         false otherwise.
   */
  private static boolean selectorMatches(SortGroup sortGroup, IBasketViewItem view)
  {
    try
    {
      List<SortGroupSelector> slist = sortGroup.getSelector();
      if (slist.isEmpty())
        return true;

      for (SortGroupSelector sel : slist)
      {
        if (selectorMatches(sel, view))
          return true;
      }
      return false;
    }
    catch (InconsistentStateException exc)
    {
      // An inconsistent view item counts as not matching this group, so it falls through to a
      // later group or to the default group.
      return false;
    }
  }

  //===========================================================================

  /**
   * Checks whether a sort group selector matches an item of a view.
   *
   * @param sel The sort group selector.
   * @param view The view item that is added to the table and might match.
   *
   * @return true if sel matches the entry in the view, false otherwise.
   */
  private static boolean selectorMatches(SortGroupSelector sel, IBasketViewItem view)
      throws InconsistentStateException
  {
    // All criteria set on one selector must hold together. A selector with neither an item type
    // nor an item id matches every item.
    if (sel.hasItemType() && sel.getItemType() != view.getItemType())
    {
      return false; // view has wrong type of basket item
    }
    if (sel.hasItemId() && !view.getBasketItemIds().contains(sel.getItemId()))
    {
      return false; // view does not contain specified basket item
    }
    return true;
  }

  //===========================================================================

  private static final PositionNumber BIG_POS_NR
    = new PositionNumber(Integer.MAX_VALUE);
}
