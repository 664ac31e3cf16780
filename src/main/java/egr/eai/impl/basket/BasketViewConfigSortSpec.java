/*
 * Holds the sort settings of one basket view configuration: sort groups, collator strength and
 * decomposition, starting with no groups, Secondary strength and Canonical decomposition.
 * checkSortGroups extends the base class check by requiring each referenced column to exist in the
 * view's basket configuration, while the protected setters store values unchecked except for null
 * group lists.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BasicBasketViewSortSpec;
import egr.eai.basket.ColumnId;
import egr.eai.basket.SortGroup;
import egr.eai.exceptions.ArgumentException;
import egr.eai.types.CollatorDecomposition;
import egr.eai.types.CollatorStrength;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Set;

final class BasketViewConfigSortSpec extends BasicBasketViewSortSpec
{
	/**
	 * The owning view config, read on every check to get the current basket column set.
	 */
	private final BasketViewConfig m_viewCfg;
	private ImmutableList<SortGroup> m_sortGroups = Immutable.emptyList();
	private CollatorStrength m_collStrength = CollatorStrength.Secondary;
	private CollatorDecomposition m_collDecomp = CollatorDecomposition.Canonical;
	
	BasketViewConfigSortSpec(BasketViewConfig viewCfg)
	{
		m_viewCfg = viewCfg;
	}
	
	@Override
	public List<SortGroup> getSortGroups()
	{
		return m_sortGroups;
	}
	
	@Override
	public CheckedSortGroups checkSortGroups(List<SortGroup> aSortGroups) throws ArgumentException
	{
		// The base check runs first, so its failures come before any unknown-column error.
		CheckedSortGroups value = super.checkSortGroups(aSortGroups);
		
		// every referenced column must exist in the basket configuration
		Set<ColumnId> basketColIds = m_viewCfg.getBasketConfig().getColumnIds();
		Set<ColumnId> refColIds = getReferencedColumnIds(value);
		for ( ColumnId colId : refColIds )
		{
			if ( !basketColIds.contains(colId) )
			{
				// Stops at the first unknown column met.
				throw new ArgumentException("sortGroups", "unknown column %s", colId);
			}
		}
		
		return value;
	}
	
	@Override
	public CollatorStrength getCollatorStrength()
	{
		return m_collStrength;
	}
	
	@Override
	public CollatorDecomposition getCollatorDecomposition()
	{
		return m_collDecomp;
	}
	
	protected void setSortGroupsChecked(ImmutableList<SortGroup> sortGroups)
	{
		// Null fails with NullPointerException, unlike the collator setters.
		m_sortGroups = Objects.requireNonNull(sortGroups);
	}
	
	protected void setCollatorStrengthChecked(CollatorStrength collStrength)
	{
		m_collStrength = collStrength;
	}
	
	protected void setCollatorDecompositionChecked(CollatorDecomposition collDecomp)
	{
		m_collDecomp = collDecomp;
	}
}
