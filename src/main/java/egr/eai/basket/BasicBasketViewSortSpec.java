package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.CollatorDecomposition;
import egr.eai.types.CollatorStrength;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

///
/// Default @ref IBasketViewSortSpec implementation. Instances created by @ref BasicBasketViewSortSpec.Builder are read-only.
///
        public
abstract class BasicBasketViewSortSpec implements IBasketViewSortSpec
{
	/**
	 * Setters are final wrappers that validate and then call the *Checked hooks. The default hooks
	 * throw, so an instance is read-only unless a subclass overrides them.
	 */
	protected BasicBasketViewSortSpec()
	{
	}

	/// (protected virtual) Replaces all `SortGroups` with an already checked list.
	/// Implicitly called by accessor `setSortGroups`.
	/// Default implementation throws `ReadOnlyException`.
	protected void setSortGroupsChecked(ImmutableList<SortGroup> sortGroups) throws ReadOnlyException
	{
		throw new ReadOnlyException("basket view sort configuration is read-only");
	}

	/// (protected virtual) Replaces the collation strength.
	/// Implicitly called by accessor `setCollatorStrength`.
	/// Default implementation throws `ReadOnlyException`.
	protected void setCollatorStrengthChecked(CollatorStrength strength) throws ReadOnlyException
	{
		throw new ReadOnlyException("basket view sort configuration is read-only");
	}

	/// (protected virtual) Replaces the collation decomposition.
	/// Implicitly called by accessor `setCollatorDecomposition`.
	/// Default implementation throws `ReadOnlyException`.
	protected void setCollatorDecompositionChecked(CollatorDecomposition decomp) throws ReadOnlyException
	{
		throw new ReadOnlyException("basket view sort configuration is read-only");
	}

	/// Returns the set of column IDs used by the given sort groups.
	protected static Set<ColumnId> getReferencedColumnIds(List<SortGroup> sortGroups)
	{
		// A set lets each column appear once, even when several groups or orders refer to it.
		java.util.Set<ColumnId> set = new SortedArraySet<ColumnId>();
		for (SortGroup sg : sortGroups)
			for (ColumnSortOrder so : sg.getItemOrder())
				set.add(so.getColumnId());
		return set;
	}

	/// (Convenience/final) Checks and replaces all `SortGroups`.
	@Override
	public final void setSortGroups(java.util.List<SortGroup> sortGroups) throws ReadOnlyException, ArgumentException
	{
		// Validation runs before the hook, so subclasses only ever receive checked, immutable
		// lists. An ArgumentException leaves the current groups unchanged.
		setSortGroupsChecked(checkSortGroups(sortGroups).getCheckedList());
	}

	/// (Convenience/final) Replaces the collation strength.
	@Override
	public final void setCollatorStrength(CollatorStrength collStrength) throws ReadOnlyException
	{
		// Null is rejected before the hook, so even a read-only spec reports
		// NullArgumentException, not ReadOnlyException.
		if (collStrength == null)
			throw new NullArgumentException("strength");

		setCollatorStrengthChecked(collStrength);
	}

	/// (Convenience/final) Replaces the collation decomposition.
	@Override
	public final void setCollatorDecomposition(CollatorDecomposition collDecomp) throws ReadOnlyException
	{
		if (collDecomp == null)
			throw new NullArgumentException("decomp");

		setCollatorDecompositionChecked(collDecomp);
	}

	/// Returns a checked, immutable copy of the given sort groups.
	/// Is a no-op if the input collection already represents a "CheckedSortGroups" instance.
	/// @throws ArgumentException A group with an empty selector is not the last group, or two groups share the same position.
	@Override
	public CheckedSortGroups checkSortGroups(java.util.List<SortGroup> sortGroups) throws ArgumentException
	{
		// A CheckedSortGroups wraps an immutable copy, so its earlier check still holds and
		// copying again is skipped.
		return (sortGroups instanceof CheckedSortGroups) ? (CheckedSortGroups) sortGroups : checkSortGroupsImpl(sortGroups);
	}

	/// (Convenience) Determines whether the given column is part of any `SortGroups`.
	@Override
	public final boolean isColumnReferenced(ColumnId columnId)
	{
		for (SortGroup sg : getSortGroups())
			for (ColumnSortOrder orderId : sg.getItemOrder())
				if (orderId.getColumnId().equals(columnId))
					return true;
		return false;
	}

	private static CheckedSortGroups checkSortGroupsImpl(java.util.List<SortGroup> sortGroups) throws ArgumentException
	{
		// A null list or any null element fails before the ordering and position checks.
		if (sortGroups == null || sortGroups.contains(null))
			throw new NullArgumentException("sortGroups");

		int[] positions = new int[sortGroups.size()];
		int i = 0;
		boolean addedFinal = false;

		for (SortGroup sg : sortGroups)
		{
			// The test runs on the next iteration, so an empty-selector group is allowed only as
			// the last element. [A, empty, B] fails at B, and a second empty group fails the same
			// way.
			if (addedFinal) throw new ArgumentException("sortGroups", "group with empty selector must be last group");
			positions[i++] = sg.getGroupPosition();
			if (sg.getSelector().isEmpty())
				addedFinal = true;
		}

		// Sorting reduces duplicate detection to comparing neighbours; positions 3,1,3 become
		// 1,3,3. List order need not follow position order.
		Arrays.sort(positions);

		for (i = 1; i < positions.length; i++)
			if (positions[i - 1] == positions[i])
				throw new ArgumentException("sortGroups", "duplicate position");

		// The constructor copies the input, so later changes to the caller's list do not affect
		// the result.
		return new CheckedSortGroups(sortGroups);
	}

	protected static class CheckedSortGroups extends AbstractList<SortGroup>
	{
		static final CheckedSortGroups EMPTY = new CheckedSortGroups(Immutable.<SortGroup>emptyList());

		private final ImmutableList<SortGroup> m_checked;

		CheckedSortGroups(List<SortGroup> checked)
		{
			m_checked = Immutable.copy(checked);
		}

		@Override public SortGroup get(int index)
		{
			return m_checked.get(index);
		}

		@Override public int size()
		{
			return m_checked.size();
		}

		ImmutableList<SortGroup> getCheckedList()
		{
			return m_checked;
		}
	}

	/// (Factory/immutable type) Creates and initializes a new immutable `BasicBasketViewSortSpec` instance.
	public static final class Builder
	{
		/**
		 * Defaults apply when a setter is never called: no sort groups, Secondary strength,
		 * Canonical decomposition.
		 */
		private CheckedSortGroups m_sortGroups = CheckedSortGroups.EMPTY;
		private CollatorStrength m_collStrength = CollatorStrength.Secondary;
		private CollatorDecomposition m_collDecomp = CollatorDecomposition.Canonical;

		/// Checks and replaces all `SortGroups`.
		/// @throws ArgumentException A group with an empty selector is not the last group, or two groups share the same position.
		public Builder setSortGroups(java.util.List<SortGroup> sortGroups) throws ArgumentException
		{
			this.m_sortGroups = BasicBasketViewSortSpec.checkSortGroupsImpl(sortGroups);
			return this;
		}

		/// Replaces the collation strength.
		public Builder setCollatorStrength(CollatorStrength strength)
		{
			if (strength == null)
				throw new NullArgumentException("strength");

			this.m_collStrength = strength;
			return this;
		}

		/// Replaces the collation decomposition.
		public Builder setCollatorDecomposition(CollatorDecomposition decomp)
		{
			if (decomp == null)
				throw new NullArgumentException("decomp");

			this.m_collDecomp = decomp;
			return this;
		}

		public BasicBasketViewSortSpec createInstance()
		{
			// Current values are captured in finals. Changing the builder later does not alter
			// instances already created, so one builder can produce several specs.
			final ImmutableList<SortGroup> sortGroups = m_sortGroups.getCheckedList();
			final CollatorStrength collStrength = m_collStrength;
			final CollatorDecomposition collDecomp = m_collDecomp;

			return new BasicBasketViewSortSpec()
			{
				@Override public List<SortGroup> getSortGroups()
				{
					return sortGroups;
				}

				@Override public CollatorStrength getCollatorStrength()
				{
					return collStrength;
				}

				@Override public CollatorDecomposition getCollatorDecomposition()
				{
					return collDecomp;
				}
			};
		}
	}

	/**
	 * Spec with no sort groups and the builder's default collation settings.
	 */
	public static BasicBasketViewSortSpec UNSORTED = new Builder().createInstance();
}
