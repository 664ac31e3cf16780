/*
 * BasketViewConfigOverlay wraps another view config. Reads pass straight through, and each write
 * goes through checkEditable, which throws ReadOnlyException for an overlay built read-only and
 * otherwise returns the wrapped config so that the call can be forwarded to it. The sort spec is
 * wrapped in the same way on every request, and its wrapper shares the overlay's read-only flag.
 * On a read-only overlay, deferNotifications returns null. The listener methods always throw. The
 * values that getters return come directly from the wrapped config and are not wrapped.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ColumnId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewConfigChangeListener;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.INotificationContext;
import egr.eai.basket.MergeMode;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.SortGroup;
import egr.eai.basket.ViewId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.fw.ISession;
import egr.eai.types.CollatorDecomposition;
import egr.eai.types.CollatorStrength;
import egr.generic.Flags;

import java.util.List;
import java.util.Map;

/**
 *	Delegates to an underlying {@link IBasketViewConfig}, optionally read-only.
 *	Change listeners are not supported.
 */
class BasketViewConfigOverlay implements IBasketViewConfig
{
	private final ISession m_session;
	private final IBasketViewConfig m_orig;
	/**
	 * This flag is fixed at construction, so an overlay cannot change between read-only and
	 * writable.
	 */
	private final boolean m_rdOnly;
	
	BasketViewConfigOverlay(ISession session, IBasketViewConfig orig)
	{
		// The two-argument constructor builds a writable overlay.
		this(session, orig, false);
	}
	
	BasketViewConfigOverlay(ISession session, IBasketViewConfig orig, boolean readOnly)
	{
		assert session != null;
		assert orig != null;
		m_session = session;
		m_orig = orig;
		m_rdOnly = readOnly;
	}
	
	public INotificationContext deferNotifications()
	{
		// Callers must be prepared for null, because a read-only overlay opens no deferral context
		// on the wrapped config.
		return (m_rdOnly ? null : m_orig.deferNotifications());
	}

	@Override
	public ViewId getViewId()
	{
		return m_orig.getViewId();
	}

	@Override
	public void setViewName(String name) throws ArgumentException, ReadOnlyException
	{
		// The read-only check runs before the wrapped config validates its input. On a read-only
		// overlay, even a null or empty name throws ReadOnlyException rather than an argument
		// error.
		checkEditable().setViewName(name);
	}

	@Override
	public String getViewName()
	{
		return m_orig.getViewName();
	}

	@Override
	public boolean isViewRemovable()
	{
		return m_orig.isViewRemovable();
	}
	
	/**
	 * The setters here check only the overlay's own flag. A writable overlay therefore still
	 * forwards calls to a wrapped config that is not editable, and that config then raises its own
	 * ReadOnlyException.
	 */
	@Override
	public boolean isViewConfigEditable()
	{
		// Reports false on a read-only overlay, otherwise the underlying config's editability.
		return !m_rdOnly && m_orig.isViewConfigEditable();
	}

	@Override
	public void setDisplayMode(DisplayMode displMode) throws ArgumentException, ReadOnlyException
	{
		checkEditable().setDisplayMode(displMode);
	}

	@Override
	public DisplayMode getDisplayMode()
	{
		return m_orig.getDisplayMode();
	}

	@Override
	public void setExpandGroups(boolean expandGroups) throws ReadOnlyException
	{
		checkEditable().setExpandGroups(expandGroups);
	}

	@Override
	public boolean getExpandGroups()
	{
		return m_orig.getExpandGroups();
	}

	@Override
	public void setExpandPlanningFolders(boolean expandPlanningFolders) throws ReadOnlyException
	{
		checkEditable().setExpandPlanningFolders(expandPlanningFolders);
	}

	@Override
	public boolean getExpandPlanningFolders()
	{
		return m_orig.getExpandPlanningFolders();
	}

	@Override
	public void setExpandBasketFolders(boolean expandBasketFolders) throws ReadOnlyException
	{
		checkEditable().setExpandBasketFolders(expandBasketFolders);
	}

	@Override
	public boolean getExpandBasketFolders()
	{
		return m_orig.getExpandBasketFolders();
	}

	@Override
	public void setExpandPartialPlannings(boolean expandPartialPlannings) throws ReadOnlyException
	{
		checkEditable().setExpandPartialPlannings(expandPartialPlannings);
	}

	@Override
	public boolean getExpandPartialPlannings()
	{
		return m_orig.getExpandPartialPlannings();
	}

	@Override
	public void setExpandAggregates(boolean expandAggregates) throws ReadOnlyException
	{
		checkEditable().setExpandAggregates(expandAggregates);
	}

	@Override
	public boolean getExpandAggregates()
	{
		return m_orig.getExpandAggregates();
	}

	@Override
	public void setTextItemsVisible(boolean textItemsVisible) throws ReadOnlyException
	{
		checkEditable().setTextItemsVisible(textItemsVisible);
	}

	@Override
	public boolean getTextItemsVisible()
	{
		return m_orig.getTextItemsVisible();
	}

	@Override
	public void setNonOfferArticlesVisible(boolean nonOfferArticlesVisible) throws ReadOnlyException
	{
		checkEditable().setNonOfferArticlesVisible(nonOfferArticlesVisible);
	}

	@Override
	public boolean getNonOfferArticlesVisible()
	{
		return m_orig.getNonOfferArticlesVisible();
	}

	@Override
	public void setNonOrderArticlesVisible(boolean nonOrderArticlesVisible) throws ReadOnlyException
	{
		checkEditable().setNonOrderArticlesVisible(nonOrderArticlesVisible);
	}

	@Override
	public boolean getNonOrderArticlesVisible()
	{
		return m_orig.getNonOrderArticlesVisible();
	}

	@Override
	public void setMergeMode(MergeMode mode) throws ReadOnlyException
	{
		checkEditable().setMergeMode(mode);
	}

	@Override
	public MergeMode getMergeMode()
	{
		return m_orig.getMergeMode();
	}

	@Override
	public void setColumnVisible(ColumnId colId, boolean visible) throws ArgumentException, ReadOnlyException
	{
		// Column validation happens only in the wrapped config, after the overlay's read-only
		// check has passed.
		checkEditable().setColumnVisible(colId, visible);
	}

	@Override
	public boolean isColumnVisible(ColumnId colId) throws ArgumentException
	{
		return m_orig.isColumnVisible(colId);
	}

	@Override
	public List<ColumnId> getVisibleColumns()
	{
		return m_orig.getVisibleColumns();
	}

	@Override
	public void moveColumnBefore(ColumnId colId, ColumnId targetId)	throws ArgumentException, ReadOnlyException
	{
		checkEditable().moveColumnBefore(colId, targetId);
	}

	@Override
	public void setAutoColumnWidth(boolean on) throws ReadOnlyException
	{
		checkEditable().setAutoColumnWidth(on);
	}

	@Override
	public boolean isAutoColumnWidth()
	{
		return m_orig.isAutoColumnWidth();
	}

	@Override
	public void setColumnWidth(ColumnId colId, int width) throws ArgumentException, ReadOnlyException
	{
		// The call is forwarded as it is. Whether widths are accepted depends entirely on the
		// wrapped config.
		checkEditable().setColumnWidth(colId, width);
	}

	@Override
	public int getColumnWidth(ColumnId colId) throws ArgumentException
	{
		return m_orig.getColumnWidth(colId);
	}

	@Override
	public Map<ColumnId, Integer> getColumnWidths()
	{
		return m_orig.getColumnWidths();
	}

	@Override
	public IBasketViewSortSpec getSortSpec()
	{
		// A new wrapper is created on every call. Two calls therefore return different objects,
		// even though both delegate to the same sort spec.
		return getSortSpecOverlay(m_orig.getSortSpec());
	}
	
	/**
	 *@throws	OperationNotSupportedException		always thrown
	 */
	public void addChangeListener(IBasketViewConfigChangeListener listener) throws OperationNotSupportedException
	{
		throw new OperationNotSupportedException(getClass(), "addChangeListener");
	}

	/**
	 *@throws	OperationNotSupportedException		always thrown
	 */
	public void removeChangeListener(IBasketViewConfigChangeListener listener) throws OperationNotSupportedException
	{
        throw new OperationNotSupportedException(getClass(), "removeChangeListener");
	}

	@Override
	public void setHiddenDiscounts(boolean hiddenDiscounts) throws ReadOnlyException
	{
		checkEditable().setHiddenDiscounts(hiddenDiscounts);
	}
	
	@Override
	public boolean getHiddenDiscounts()
	{
		return m_orig.getHiddenDiscounts();
	}
	
	@Override
	public void setSetArticleMode(SetArticleMode mode) throws ReadOnlyException
	{
		checkEditable().setSetArticleMode(mode);
	}
	
	@Override
	public SetArticleMode getSetArticleMode()
	{
		return m_orig.getSetArticleMode();
	}	
	
	@Override
	public void setAddToExistingProjects(boolean add) throws ReadOnlyException
	{
		checkEditable().setAddToExistingProjects(add);
	}
	
	@Override
	public boolean getAddToExistingProjects()
	{
		return m_orig.getAddToExistingProjects();
	}
	
	@Override
	public void setArticleDescriptionMode(Flags<DescrType> flags) throws ArgumentException, ReadOnlyException
	{
		checkEditable().setArticleDescriptionMode(flags);
	}
	
	@Override
	public Flags<DescrType> getArticleDescriptionMode()
	{
		return m_orig.getArticleDescriptionMode();
	}
	
	//
	// operations
	//................................................
	
	protected IBasketViewSortSpec getSortSpecOverlay(IBasketViewSortSpec sortSpec)
	{
		// This is a protected factory, so subclasses can override it to return their own wrapper
		// around the wrapped config's sort spec.
		return new SortSpecOverlay(sortSpec);
	}
	
	/**
	 * Returning the wrapped config lets each setter check and forward in one expression.
	 */
	private IBasketViewConfig checkEditable() throws ReadOnlyException
	{
		if (m_rdOnly)
			throw new ReadOnlyException("view configuration is read-only");
		return m_orig;
	}
	
	/**
	 * This is a non-static inner class, so it reads the enclosing overlay's read-only flag and
	 * stays in step with it.
	 */
	protected class SortSpecOverlay implements IBasketViewSortSpec
	{
		/**
		 * This field hides the outer m_orig. Inside this class it refers to the wrapped sort spec,
		 * not to the view config.
		 */
		private final IBasketViewSortSpec m_orig;
		
		protected SortSpecOverlay(IBasketViewSortSpec orig)
		{
			m_orig = orig;
		}
		
		@Override
		public List<SortGroup> getSortGroups()
		{
			return m_orig.getSortGroups();
		}
		
		@Override
		public void setSortGroups(List<SortGroup> sortGroups) throws ReadOnlyException, ArgumentException
		{
			// Changing the sort groups is refused on a read-only overlay. Reading them is always
			// allowed.
			checkEditable().setSortGroups(sortGroups);
		}
		
		@Override
		public List<SortGroup> checkSortGroups(List<SortGroup> sortGroups) throws ArgumentException
		{
			// This is forwarded without the read-only check, so sort groups can be validated
			// through a read-only overlay.
			return m_orig.checkSortGroups(sortGroups);
		}
		
		@Override
		public CollatorStrength getCollatorStrength()
		{
			return m_orig.getCollatorStrength();
		}

		@Override
		public void setCollatorStrength(CollatorStrength strength) throws ReadOnlyException
		{
			checkEditable().setCollatorStrength(strength);
		}

		@Override
		public CollatorDecomposition getCollatorDecomposition()
		{
			return m_orig.getCollatorDecomposition();
		}

		@Override
		public void setCollatorDecomposition(CollatorDecomposition decomposition) throws ReadOnlyException
		{
			checkEditable().setCollatorDecomposition(decomposition);
		}

		@Override
		public boolean isColumnReferenced(ColumnId id)
		{
			return m_orig.isColumnReferenced(id);
		}
		
		/**
		 * This hides the outer checkEditable. It tests the same outer flag but returns the wrapped
		 * sort spec, so the sort setters forward to that sort spec.
		 */
		protected IBasketViewSortSpec checkEditable() throws ReadOnlyException
		{
			if (m_rdOnly)
				throw new ReadOnlyException("view configuration is read-only");
			return m_orig;
		}
	}	
	
}
