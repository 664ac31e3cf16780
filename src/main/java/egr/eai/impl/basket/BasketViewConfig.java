/*
 * BasketViewConfig holds one basket view's display settings as plain fields, plus an ordered list
 * of visible column IDs and a sort spec that is given a reference back to this object. There are
 * two ways to build one: with defaults, which means the translated "Standard" name and the
 * standard columns, or as a copy of another config through copyFromTemplate. The public setters
 * call checkEditable before they write, and checkEditable asks the subclass through
 * isViewConfigEditable. Column IDs are checked against the owning BasketConfig. Change listeners
 * and explicit column widths are not supported.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ColumnId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewConfigChangeListener;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.MergeMode;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.ViewId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.fw.ISession;
import egr.eai.util.Translator;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses supply isViewRemovable and isViewConfigEditable. Whether any setter may write depends
 * on the second one.
 */
abstract class BasketViewConfig implements IBasketViewConfig
{
	//
	// members
	//................................................
	
	private final BasketConfig m_bskCfg;
	
	//-------------------------------------
	
	private final ViewId m_id;
	private String m_name;
	
	private boolean m_hiddenDiscounts = false;
	
	private DisplayMode m_displMode = DisplayMode.Planning;
	
	private boolean m_expandGroups = true;
	private boolean m_expandPlanningFolders = true;
	private boolean m_expandBasketFolders = false;
	private boolean m_expandPartialPlannings = false;
	private boolean m_expandAggregates = false;	
	private boolean m_textItemsVisible = false;
	private boolean m_nonOfferArticlesVisible = true;
	private boolean m_nonOrderArticlesVisible = true;	
	
	private MergeMode m_mergeMode = MergeMode.None;
	
	private boolean m_autoColWidth = true;
	
	private boolean m_addToExistingProjects = false;
	
	private SetArticleMode m_setArtMode = SetArticleMode.Expand;
    
	/**
	 * The list order is the display order, and setColumnVisible keeps each ID in it at most once.
	 * getVisibleColumns wraps this same list, so readers see later changes.
	 */
	private final CopyOnWriteArrayList<ColumnId> m_visCols = new CopyOnWriteArrayList<ColumnId>();
	
	/**
	 * The sort spec gets a reference to this config. isColumnReferenced asks it, as well as the
	 * visible list, whether a column is in use.
	 */
	private final BasketViewConfigSortSpec m_sortSpec = new BasketViewConfigSortSpec(this);
	
	/**
	 * copyFromTemplate does not copy this field, so a copied view also starts with the default
	 * flags.
	 */
	private Flags<DescrType> m_artDescrMode = DescrType.Default.flags();

	//
	// initialization/termination
	//................................................

	protected BasketViewConfig(BasketConfig bskCfg, ViewId id)
	{
		assert bskCfg != null &&
			   id != null;
		
		m_bskCfg = bskCfg;
		m_id = id;
	
		// This name is only the default for a fresh view. Unlike setViewName, it is not checked
		// for emptiness.
		m_name = Translator.i18n(BasketViewConfig.class, "Standard").toString();
		
		// Only the view whose ID equals STANDARD_VIEW_ID starts with adding to existing projects
		// turned on.
		m_addToExistingProjects = m_id.equals(STANDARD_VIEW_ID);
		
		m_visCols.addAll(STANDARD_COLUMNS);
	}
	
	protected BasketViewConfig(BasketConfig bskCfg, ViewId id, IBasketViewConfig cfg)
	{
		assert bskCfg != null &&
			   id != null &&
			   cfg != null;
		
		m_bskCfg = bskCfg;
		m_id = id;
	
		// This empty name is only a placeholder, and copyFromTemplate replaces it with the
		// template's name.
		m_name = "";
		
		// copyFromTemplate ends by overwriting this value with the template's setting, so the
		// value set here does not survive the constructor.
		m_addToExistingProjects = m_id.equals(IBasketViewConfig.STANDARD_VIEW_ID);
		
		copyFromTemplate(cfg);
	}

	//
	// IBasketViewConfig
	//................................................
	
	@Override
	public ViewId getViewId()
	{
		return m_id;
	}
	
	@Override
	public void setViewName(String name) throws ArgumentException, ReadOnlyException
	{
		// A null name throws NullArgumentException and an empty one throws ArgumentException. Both
		// checks run before the editability check, so bad input is reported even on a read-only
		// view.
		if (name == null)
			throw new NullArgumentException("name");
		if (name.isEmpty())
			throw new ArgumentException( "name", "must not be empty" );
		checkEditable();
        m_name = name;
	}

	@Override
	public String getViewName()
	{
		return m_name;
	}

	abstract public boolean isViewRemovable();
	
	abstract public boolean isViewConfigEditable();
	
	@Override
	public void setDisplayMode(DisplayMode displMode) throws ArgumentException, ReadOnlyException
	{
		// Any value other than Sorted or Planning is rejected, and that includes null, because
		// null equals neither.
		if (displMode != DisplayMode.Sorted &&
			displMode != DisplayMode.Planning)
			throw new ArgumentException("displMode", "invalid display mode: %s", displMode);
		
		checkEditable();					
		m_displMode = displMode;
	}
	
	@Override
	public DisplayMode getDisplayMode()
	{
		return m_displMode;
	}

	@Override
	public void setExpandGroups(boolean expandGroups) throws ReadOnlyException
	{
		checkEditable();					
		m_expandGroups = expandGroups;
	}
	
	@Override
	public boolean getExpandGroups()
	{
		return m_expandGroups;
	}

	@Override
	public void setExpandPlanningFolders(boolean expandPlanningFolders) throws ReadOnlyException
	{
		checkEditable();					
		m_expandPlanningFolders = expandPlanningFolders;
	}

	@Override
	public boolean getExpandPlanningFolders()
	{
		return m_expandPlanningFolders;
	}

	@Override
	public void setExpandBasketFolders(boolean expandBasketFolders) throws ReadOnlyException
	{
		checkEditable();					
		m_expandBasketFolders = expandBasketFolders;
	}

	@Override
	public boolean getExpandBasketFolders()
	{
		return m_expandBasketFolders;
	}
	
	@Override
	public void setExpandPartialPlannings(boolean expandPartialPlannings) throws ReadOnlyException
	{
		checkEditable();					
		m_expandPartialPlannings = expandPartialPlannings;
	}

	@Override
	public boolean getExpandPartialPlannings()
	{
		return m_expandPartialPlannings;
	}

	@Override
	public void setExpandAggregates(boolean expandAggregates) throws ReadOnlyException
	{
		checkEditable();					
		m_expandAggregates = expandAggregates;
	}

	@Override
	public boolean getExpandAggregates()
	{
		return m_expandAggregates;
	}

	@Override
	public void setTextItemsVisible(boolean textItemsVisible) throws ReadOnlyException
	{
		checkEditable();					
        m_textItemsVisible = textItemsVisible;
	}
	
	@Override
	public boolean getTextItemsVisible()
	{
		return m_textItemsVisible;
	}
	
	@Override
	public void setNonOfferArticlesVisible(boolean nonOfferArticlesVisible) throws ReadOnlyException
	{
		checkEditable();					
        m_nonOfferArticlesVisible = nonOfferArticlesVisible;
	}
	
	@Override
	public boolean getNonOfferArticlesVisible()
	{
		return m_nonOfferArticlesVisible;
	}
	
	@Override
	public void setNonOrderArticlesVisible(boolean nonOrderArticlesVisible) throws ReadOnlyException
	{
		checkEditable();					
        m_nonOrderArticlesVisible = nonOrderArticlesVisible;
	}
	
	@Override
	public boolean getNonOrderArticlesVisible()
	{
		return m_nonOrderArticlesVisible;
	}

	@Override
	public void setMergeMode(MergeMode mergeMode) throws ReadOnlyException
	{
		// The null check comes before checkEditable, so a null mode throws NullArgumentException
		// even when the view is not editable.
		if (mergeMode == null)
			throw new NullArgumentException("mergeMode");
		checkEditable();					
		m_mergeMode = mergeMode;
	}
	
	@Override
	public MergeMode getMergeMode()
	{
		// The stored merge mode only takes effect in Sorted mode. For example, after
		// setMergeMode(X) while in Planning mode, this returns None, and after switching to Sorted
		// it returns X, because the field itself is never reset.
		return (m_displMode == DisplayMode.Sorted ? m_mergeMode : MergeMode.None);
	}

	@Override
	public void setColumnVisible(ColumnId id, boolean visible) throws ArgumentException, ReadOnlyException
	{
		// The column lookup runs before checkEditable, so an unknown ID raises ArgumentException
		// even on a read-only view.
		m_bskCfg.getColumn(id);					// check if valid column ID
		checkEditable();					

		int idx = m_visCols.indexOf(id);
		
		// Showing a column that is already visible does nothing, and so does hiding one that is
		// already hidden. A newly shown column is appended at the end.
		if (visible)
		{
			if (idx == -1)
				m_visCols.add(id);
		}
		else
		{
			if (idx != -1)
				m_visCols.remove(idx);
		}
	}

	@Override
	public boolean isColumnVisible(ColumnId id) throws ArgumentException
	{
		// An unknown column ID raises an exception here instead of returning false.
		m_bskCfg.getColumn(id);					// check if valid column ID
		return m_visCols.indexOf(id) != -1;
	}

	@Override
	public List<ColumnId> getVisibleColumns()
	{
		return Collections.unmodifiableList(m_visCols);
	}
	
	@Override
	public void moveColumnBefore(ColumnId id, ColumnId beforeId) throws ArgumentException, ReadOnlyException
	{
		// The editability check runs first here, unlike in setColumnVisible, and the column must
		// already be in the visible list.
		checkEditable();
		int sourcePos = m_visCols.indexOf(id);
		if (sourcePos == -1)
			throw new ArgumentException("colId", "unknown column ID: %s", id);
		
		int targetPos;
		// A null-valued beforeId means "move to the end". In that case the target is the current
		// size, which the removal shrinks by one, so the column ends up last.
		if (beforeId.isNull())
			targetPos = m_visCols.size();
		else
		{
			targetPos = m_visCols.indexOf(beforeId);
			if (targetPos == -1)
				throw new ArgumentException("beforeId", "unknown column ID: %s", beforeId);
			// If the target equals the source, the request is rejected, because the column cannot
			// be placed before itself.
			if (targetPos == sourcePos)
				throw new ArgumentException("beforeId", "column can't be moved before itself");
		}		
		
		m_visCols.remove(sourcePos);
		// Take the columns [A,B,C,D]. Moving A before C gives source 0 and target 2. After
		// removing A the list is [B,C,D], the target drops to 1, and the result is [B,A,C,D].
		// Moving D before B gives source 3 and target 1. No adjustment is needed, and the result
		// is [A,D,B,C].
		if (sourcePos < targetPos)
			--targetPos;		// position target pos will be one less after removing the source position
		m_visCols.add(targetPos, id);
	}
	
	@Override
	public void setAutoColumnWidth(boolean autoColWidth) throws ReadOnlyException
	{
		checkEditable();
		m_autoColWidth = autoColWidth;
	}
	
	@Override
	public boolean isAutoColumnWidth()
	{
		return m_autoColWidth;
	}
	
	/**
	 * This setter always throws, whatever the editability. The two getters below report -1 and an
	 * empty map to match.
	 */
	@Override
	public void setColumnWidth(ColumnId id, int width) throws ReadOnlyException
	{
		// explicit column widths are not supported
		throw new ReadOnlyException("setColumnWidth() not supported for %s", getClass().getName());
	}
	
	@Override
	public int getColumnWidth(ColumnId id)
	{
		return -1;
	}
	
	@Override
	public Map<ColumnId, Integer> getColumnWidths()
	{
		return Collections.emptyMap();
	}
	
	@Override
	public IBasketViewSortSpec getSortSpec()
	{
		return m_sortSpec;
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
		checkEditable();
        m_hiddenDiscounts = hiddenDiscounts;
	}
	
	@Override
	public boolean getHiddenDiscounts()
	{
		return m_hiddenDiscounts;
	}

	@Override
	public void setSetArticleMode(SetArticleMode mode) throws ReadOnlyException
	{
		if (mode == null)
			throw new NullArgumentException("mode");
		
		checkEditable();
		m_setArtMode = mode;
	}
	
	@Override
	public SetArticleMode getSetArticleMode()
	{
		return m_setArtMode;
	}
	
	@Override
	public void setAddToExistingProjects(boolean addToExistingProjects) throws ReadOnlyException
	{
		checkEditable();
		m_addToExistingProjects = addToExistingProjects;
	}
	
	@Override
	public boolean getAddToExistingProjects()
	{
		return m_addToExistingProjects;
	}
	
	@Override
	public void setArticleDescriptionMode(Flags<DescrType> flags) throws ArgumentException, ReadOnlyException
	{
		// check flags
		Flags<DescrType> f = DescrType.validate(flags);
		// DescrType.validate runs before checkEditable, so invalid flags are reported even on a
		// read-only view. The field then stores the value returned by validate.
		checkEditable();
		m_artDescrMode = f;
	}
	
	@Override
	public Flags<DescrType> getArticleDescriptionMode()
	{
		return m_artDescrMode;
	}

	//
	// internal operations
	//................................................
	
	final boolean isColumnReferenced(ColumnId colId)
	{
		// A column counts as in use if it is visible or if the sort spec refers to it.
		return m_visCols.indexOf(colId) != -1 ||
			   m_sortSpec.isColumnReferenced(colId);
	}
	
	final protected ISession getSession()
	{
		return m_bskCfg.getSession();
	}
	
	final protected BasketConfig getBasketConfig()
	{
		return m_bskCfg;
	}
	
	/**
	 * This is the shared gate that every public setter passes before writing to a field.
	 */
	final protected void checkEditable() throws ReadOnlyException
	{
		if (!isViewConfigEditable())
			throw new ReadOnlyException( "view config is not editable" );
	}
	
	/**
	 * This bypasses both checkEditable and the column-ID validation, and it accepts duplicates.
	 * Subclasses must pass a list that is already valid.
	 */
	final protected void setVisibleColumns(List<ColumnId> cols)
	{
		m_visCols.clear();
		m_visCols.addAll(cols);
	}
	
	//
	// helpers
	//................................................
	
	private void copyFromTemplate(IBasketViewConfig cfg)
	{
		// copyFromTemplate reads the template only through its public getters. The merge mode
		// therefore arrives through getMergeMode: a template in Planning mode yields None,
		// whatever merge mode it has stored.
		m_name = cfg.getViewName();
		m_hiddenDiscounts = cfg.getHiddenDiscounts();
		m_displMode = cfg.getDisplayMode();
		m_expandGroups = cfg.getExpandGroups();
		m_expandPlanningFolders = cfg.getExpandPlanningFolders();
		m_expandBasketFolders = cfg.getExpandBasketFolders();
		m_expandPartialPlannings = cfg.getExpandPartialPlannings();
		m_expandAggregates = cfg.getExpandAggregates();
		m_textItemsVisible = cfg.getTextItemsVisible();
	    m_nonOfferArticlesVisible = cfg.getNonOfferArticlesVisible();
	    m_nonOrderArticlesVisible = cfg.getNonOrderArticlesVisible();
		m_mergeMode = cfg.getMergeMode();
		m_autoColWidth = cfg.isAutoColumnWidth();
		m_visCols.clear();
		// The template's list is copied into this config's own list, so later changes to the
		// template's columns do not show up here.
		m_visCols.addAll(cfg.getVisibleColumns());
		m_setArtMode = cfg.getSetArticleMode();
		m_addToExistingProjects = cfg.getAddToExistingProjects();
	}
	
}
